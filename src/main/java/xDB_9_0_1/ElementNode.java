/*
 * Wraps one element record stored in a page slot and implements the DOM element, schema-typing and
 * XLink views on top of it. Each accessor builds a Loc, which follows a forward marker if the
 * record has moved, then walks the variable-length fields to the one it wants. Setters go through
 * write, which decodes all twelve fields, changes one, re-encodes them and resizes the slot.
 * Attributes form a singly linked chain that starts at FIRST_ATTR and continues through each
 * attribute's second reference, with the first reference pointing back to the owner; namespace and
 * XLink lookups walk this chain, the parents or the element children. Serialization writes flags,
 * codes, attributes and children as chained stages, and deserialization allocates a fresh record
 * and relinks the pieces in the same order.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraAttrIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.xlink.interfaces.MinetraArcIf;
import com.minetra.dom.xlink.interfaces.MinetraExtendedLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraResourceIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSValue;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNotationDeclaration;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a persistent document.
 * <p>
 * Record layout: byte 0 holds the node type (1) in its low 6 bits and the read-only flag 0x40;
 * byte 1 is reserved. Then follow, as variable-length longs, the oids of the parent, the previous
 * and next sibling, the first and last child and the first attribute (0 for none), and as
 * variable-length ints, each stored plus one so that -1 (absent) is stored as 0: the local name,
 * namespace URI, prefix, primitive type and type name codes, and last the PSVI state flags.
 * A setter re-encodes the record and resizes the slot when the length changes.
 */
public class ElementNode extends AbstractTypedNode implements MinetraElementIf,
        MinetraExtendedLinkIf, MinetraArcIf, MinetraResourceIf {

    /** The XLink namespace, whose attributes make an element a link. */
    public static final String XLINK_NS = "http://www.w3.org/1999/xlink";

    /**
     * Namespace of xmlns attributes; an attribute in it counts as a namespace declaration in
     * isNamespaceDeclaration.
     */
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /**
     * Namespace of xsi:nil, read by getNil.
     */
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Positions of the six oids in the record, in encoded order; readRef skips this many
     * variable-length longs to reach one, so the order must match create, encode and write.
     */
    private static final int PARENT = 0, PREV = 1, NEXT = 2, FIRST_CHILD = 3, LAST_CHILD = 4, FIRST_ATTR = 5;

    /**
     * Positions of the six codes after the oids; readCode and write index the codes array with
     * these, and create fills its array in this same order.
     */
    private static final int NAME = 0, URI = 1, PREFIX = 2, SCHEMA_TYPE = 3, TYPE_NAME = 4, STATE = 5;

    /**
     * Field counts for the two groups; write and deserializeValue size their arrays with them, and
     * readCode skips NREFS longs to reach the first code.
     */
    private static final int NREFS = 6, NCODES = 6;

    /**
     * Only keeps the page and slot; the record is first read when an accessor builds a Loc.
     */
    public ElementNode(Page page, int slot) {
        super(page, slot);
    }

    /** A wrapper for the element at page and slot. */
    public static ElementNode refAt(Page page, int slot) {
        // Each call makes a new wrapper, so two wrappers of one record are distinct objects and
        // must be compared by oid, as unlinkAttribute does.
        return new ElementNode(page, slot);
    }

    /**
     * Creates an element record on a page allocated from the owner document's page. Codes of -1
     * mark an absent namespace or prefix.
     */
    public static ElementNode create(StoredDocument owner, int localNameCode, int namespaceCode, int prefixCode) {
        AbstractSession session = owner.getPageSession();
        // All six oids start at 0, so the new element has no parent, siblings, children or
        // attributes.
        long[] refs = new long[NREFS];
        // Codes follow the NAME, URI, PREFIX, SCHEMA_TYPE, TYPE_NAME, STATE order: no schema type
        // or type name yet (-1) and no state flags (0).
        int[] codes = { localNameCode, namespaceCode, prefixCode, -1, -1, 0 };
        // The length must be known before allocation because varint sizes depend on the values; an
        // absent prefix of -1, for example, is sized and stored as 0.
        int len = encodedLength(refs, codes);
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page p = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] b = p.getWritableData();
        // The slot directory entry gives the record's start offset in the page data.
        int start = Page.readShort(b, slotOffset(b, slot));
        // Byte 0 gets only the node type, so the read-only flag 0x40 starts clear; byte 1 is
        // reserved and zeroed.
        b[start] = (byte) Node.ELEMENT_NODE;
        b[start + 1] = 0;
        encode(b, start + 2, refs, codes);
        return new ElementNode(p, slot);
    }

    /* ---------- record access ---------- */

    private static int encodedLength(long[] refs, int[] codes) {
        // Starts at 2 for the type/flag byte and the reserved byte, which encode does not write.
        int len = 2;
        for (long r : refs) {
            len += varLongSize(r);
        }
        for (int c : codes) {
            // Sized on code + 1 to match encode, so a code of -1 takes the size of 0.
            len += varIntSize(c + 1);
        }
        return len;
    }

    /**
     * Writes the oids and then the codes from pos, advancing by each field's own size; the caller
     * must have reserved exactly encodedLength minus the two header bytes after pos.
     */
    private static void encode(byte[] b, int pos, long[] refs, int[] codes) {
        for (long r : refs) {
            writeVarLong(b, pos, r);
            pos += varLongSize(r);
        }
        for (int c : codes) {
            writeVarInt(b, pos, c + 1);
            pos += varIntSize(c + 1);
        }
    }

    /** Page, data, slot, start and end of the record, following a forward marker. */
    private final class Loc {
        Page page;
        byte[] data;
        int slot;
        int start;
        int end;

        /**
         * Built afresh on every access because a record can move between calls; writable selects
         * getWritableData so the caller may change the bytes.
         */
        Loc(boolean writable) {
            page = getPage();
            data = writable ? page.getWritableData() : page.getData();
            slot = getSlot();
            int offset = slotOffset(data, slot);
            // The slot entry holds the start and the two bytes before it hold the end, so end
            // minus start is the record length.
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            // An empty or inverted range cannot be decoded, so the page and slot are reported in
            // the exception.
            if (end <= start) {
                throw new MinetraException(104, ElementNode.this.getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            }
            // A normal header has bit 7 clear, so a negative first byte marks a moved record; only
            // one hop is followed, as the target's first byte is not checked again.
            if (data[start] <= -127) {
                // the record has moved: -128 is a relative reference, -127 a forward oid
                long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                page = loadPage(refps);
                data = writable ? page.getWritableData() : page.getData();
                slot = toSlot(refps);
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
            }
        }
    }

    /**
     * Skips index variable-length longs after the two header bytes; for FIRST_ATTR (5) it passes
     * the parent, both siblings and both child links.
     */
    private long readRef(int index) {
        Loc loc = new Loc(false);
        int pos = loc.start + 2;
        for (int i = 0; i < index; i++) {
            pos += varLongLengthAt(loc.data, pos);
        }
        return readVarLong(loc.data, pos);
    }

    private int readCode(int index) {
        Loc loc = new Loc(false);
        int pos = loc.start + 2;
        for (int i = 0; i < NREFS; i++) {
            pos += varLongLengthAt(loc.data, pos);
        }
        for (int i = 0; i < index; i++) {
            pos += varIntLengthAt(loc.data, pos);
        }
        // Subtracts the 1 that encode added, so a stored 0 comes back as -1 for an absent code.
        return readVarInt(loc.data, pos) - 1;
    }

    /** Re-encodes the record with one reference or code changed. */
    private void write(int refIndex, long ref, int codeIndex, int code) {
        // Every field is decoded first because a change in one varint's size shifts all fields
        // after it; an index of -1 leaves that group unchanged.
        Loc loc = new Loc(true);
        long[] refs = new long[NREFS];
        int[] codes = new int[NCODES];
        int pos = loc.start + 2;
        for (int i = 0; i < NREFS; i++) {
            refs[i] = readVarLong(loc.data, pos);
            pos += varLongLengthAt(loc.data, pos);
        }
        for (int i = 0; i < NCODES; i++) {
            codes[i] = readVarInt(loc.data, pos) - 1;
            pos += varIntLengthAt(loc.data, pos);
        }
        if (refIndex >= 0) {
            refs[refIndex] = ref;
        }
        if (codeIndex >= 0) {
            codes[codeIndex] = code;
        }
        // oldlen counts the two header bytes just as encodedLength does, so the two lengths
        // compare directly.
        int oldlen = pos - loc.start;
        int len = encodedLength(refs, codes);
        // Shrinking trims the surplus from the tail after the new length; growing inserts the
        // extra bytes at the old end, and equal lengths are rewritten in place.
        if (len < oldlen) {
            removeBytes(loc.data, loc.slot, loc.start + len, oldlen - len);
        }
        else if (len > oldlen) {
            // insertBytes answers true when it had to move the record; the Loc is rebuilt through
            // the forward marker so encode writes into the new place.
            if (insertBytes(loc.data, loc.slot, loc.start + oldlen, len - oldlen)) {
                // the record moved to make room
                loc = new Loc(true);
            }
        }
        // The header bytes at start and start+1 are not rewritten, so the type and read-only flag
        // survive any setter.
        encode(loc.data, loc.start + 2, refs, codes);
    }

    /**
     * Oid 0 stands for no node in every link field, so it maps to null.
     */
    private StoredNode node(long oid) {
        return oid == 0L ? null : StoredNode.getNode(getPageSession(), oid);
    }

    /**
     * Inverse of node: a null node is stored as 0.
     */
    private static long oid(StoredNode node) {
        return node == null ? 0L : node.getOid();
    }

    /* ---------- identity and flags ---------- */

    @Override
    public StoredDocument getDocument() {
        // the owning document is the record in slot 0 of the owner's page
        Page page = getPageSession().getPage(getOwnerId());
        return StoredDocument.refAt(page, 0);
    }

    @Override
    public boolean getReadOnly() {
        Loc loc = new Loc(false);
        // Only bit 0x40 of byte 0 is the flag; the type bits are ignored here.
        return (loc.data[loc.start] & 0x40) != 0;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Changes byte 0 in place; the record length stays the same, so no re-encode is needed,
        // and the masks keep the type bits.
        Loc loc = new Loc(true);
        if (readOnly) {
            loc.data[loc.start] |= 0x40;
        }
        else {
            loc.data[loc.start] &= ~0x40;
        }
    }

    @Override
    public short getNodeType() {
        // Answered without reading the record.
        return Node.ELEMENT_NODE;
    }

    /* ---------- tree links ---------- */

    @Override
    public StoredNode getParentNode() {
        // lockPage runs before the record is read; each link getter follows this order.
        lockPage();
        return node(readRef(PARENT));
    }

    @Override
    public StoredNode getPreviousSibling() {
        lockPage();
        return node(readRef(PREV));
    }

    @Override
    public StoredNode getNextSibling() {
        lockPage();
        return node(readRef(NEXT));
    }

    @Override
    public StoredNode getFirstChild() {
        lockPage();
        return node(readRef(FIRST_CHILD));
    }

    @Override
    public StoredNode getLastChild() {
        lockPage();
        return node(readRef(LAST_CHILD));
    }

    @Override
    public void setParentNode(StoredNode value) {
        // Setters pass -1 as the code index so that only the named link is replaced; each one
        // still goes through a full decode and re-encode.
        write(PARENT, oid(value), -1, 0);
    }

    @Override
    public void setPreviousSibling(StoredNode value) {
        write(PREV, oid(value), -1, 0);
    }

    @Override
    public void setNextSibling(StoredNode value) {
        write(NEXT, oid(value), -1, 0);
    }

    @Override
    public void setFirstChild(StoredNode value) {
        write(FIRST_CHILD, oid(value), -1, 0);
    }

    @Override
    public void setLastChild(StoredNode value) {
        write(LAST_CHILD, oid(value), -1, 0);
    }

    @Override
    public boolean hasChildNodes() {
        // Only tests the stored oid against 0, without building a wrapper for the child.
        return readRef(FIRST_CHILD) != 0L;
    }

    /* ---------- names ---------- */

    @Override
    public boolean hasLocalName() {
        // Every element here has a local name, so this never answers false.
        return true;
    }

    @Override
    public int getLocalNameCode() {
        lockPage();
        return readCode(NAME);
    }

    @Override
    public int getNameCode() {
        // Same field as getLocalNameCode; this variant reads without taking the page lock first.
        return readCode(NAME);
    }

    @Override
    public void setLocalNameCode(int value) {
        write(-1, 0L, NAME, value);
    }

    @Override
    public void setNameCode(int value) {
        // Both name setters write the NAME field, so a local-name change and a name change are the
        // same operation.
        write(-1, 0L, NAME, value);
    }

    @Override
    public int getNamespaceCode() {
        lockPage();
        return readCode(URI);
    }

    @Override
    public int getUriCode() {
        return readCode(URI);
    }

    @Override
    public void setNamespaceCode(int value) {
        write(-1, 0L, URI, value);
    }

    @Override
    public void setUriCode(int value) {
        // Both namespace setters write the URI field.
        write(-1, 0L, URI, value);
    }

    @Override
    public int getPrefixCode() {
        lockPage();
        return readCode(PREFIX);
    }

    @Override
    public int getPrefixIndex() {
        return readCode(PREFIX);
    }

    @Override
    public void setPrefixCode(int value) {
        write(-1, 0L, PREFIX, value);
    }

    @Override
    public void setPrefixIndex(int value) {
        write(-1, 0L, PREFIX, value);
    }

    @Override
    public String getLocalName() {
        return getNameBase().get(getLocalNameCode());
    }

    @Override
    public String getNamespaceURI() {
        int code = getNamespaceCode();
        // -1 marks no namespace and gives null instead of a name-base lookup.
        return code == -1 ? null : getNameBase().get(code);
    }

    @Override
    public String getPrefix() {
        int code = getPrefixCode();
        return code == -1 ? null : getNameBase().get(code);
    }

    @Override
    public String getNodeName() {
        String prefix = getPrefix();
        String local = getLocalName();
        // An empty prefix is treated like no prefix; for prefix x and local name a the result is
        // x:a.
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    public String getTagName() {
        return getNodeName();
    }

    @Override
    public String getNodeValue() {
        // Elements have no node value in DOM, so this is always null and setNodeValue ignores
        // writes.
        return null;
    }

    @Override
    public void setNodeValue(String value) {
        // an element has no value of its own (DOM)
    }

    /* ---------- types ---------- */

    @Override
    public int getSchemaTypeCode() {
        lockPage();
        return readCode(SCHEMA_TYPE);
    }

    @Override
    public void setSchemaTypeCode(int typecode) {
        write(-1, 0L, SCHEMA_TYPE, typecode);
    }

    @Override
    public short getAtomicType() {
        // A node that no schema typed is untyped: its value is xs:untypedAtomic (347). Stored
        // codes are offset by 300 (see setSchemaTypeByName).
        int code = getSchemaTypeCode();
        // For example, a stored code of 5 gives 305, while codes 0 and -1 both give 347.
        return (short) (code <= 0 ? 347 : code + 300);
    }

    @Override
    public int getTypeNameCode() {
        lockPage();
        return readCode(TYPE_NAME);
    }

    @Override
    public int getTypeNameIndex() {
        return readCode(TYPE_NAME);
    }

    @Override
    public void setTypeNameCode(int value) {
        write(-1, 0L, TYPE_NAME, value);
    }

    @Override
    public void updateTypeNameCode(int value) {
        // The three type-name setters all write the TYPE_NAME field.
        write(-1, 0L, TYPE_NAME, value);
    }

    @Override
    public void setTypeNameIndex(int value) {
        write(-1, 0L, TYPE_NAME, value);
    }

    @Override
    public int getStateFlags() {
        lockPage();
        return readCode(STATE);
    }

    @Override
    public void setStateFlags(int flags) {
        // State flags are the last field, so changing them never shifts where other fields start,
        // though the record can still grow or shrink.
        write(-1, 0L, STATE, flags);
    }

    @Override
    public XSTypeDefinition getTypeDefinition() {
        // A stored type name means the type was set explicitly; without one, the type comes from
        // the global declaration of this element's name.
        int code = getTypeNameCode();
        String extendedName = code == -1 ? null : getNameBase().get(code);
        if (extendedName == null) {
            return getInferredTypeDefinition();
        }
        XSModel model = getSchemaModel();
        String name = getTypeName();
        // Without a schema model or a resolvable type name the answer is null; there is no
        // fallback to the declaration on this branch.
        if (model == null || name == null) {
            return null;
        }
        return model.getTypeDefinition(name, getTypeNamespace());
    }

    @Override
    public XSTypeDefinition getInferredTypeDefinition() {
        // Null when there is no schema model or it declares no global element of this name and
        // namespace.
        XSElementDeclaration decl = getElementDeclaration();
        return decl == null ? null : decl.getTypeDefinition();
    }

    /** The global declaration of this element's name in the document's schema, if any. */
    public XSElementDeclaration getElementDeclaration() {
        XSModel model = getSchemaModel();
        // The namespace passed is null for an element in no namespace.
        return model == null ? null : model.getElementDeclaration(getLocalName(), getNamespaceURI());
    }

    public XSModel getSchemaInformation() {
        return getSchemaModel();
    }

    public XSNotationDeclaration getNotation() {
        return null;
    }

    /** True when xsi:nil="true" is given on this element. */
    public boolean getNil() {
        String nil = getAttributeNS(XSI_NS, "nil");
        // getAttributeNS returns an empty string for an absent attribute, so a missing xsi:nil
        // reads as false; both lexical forms of true are accepted.
        return "true".equals(nil) || "1".equals(nil);
    }

    @Override
    public void beginChange() {
        // Each beginChange must be paired with endChange so the update lock is released.
        lockForUpdate();
    }

    @Override
    public void endChange() {
        unlockForUpdate();
    }

    /* ---------- attributes ---------- */

    /** The first attribute of this element, or null. */
    public StoredAttribute getFirstAttribute() {
        lockPage();
        long oid = readRef(FIRST_ATTR);
        // The stored oid carries the page and slot; the attribute is wrapped directly rather than
        // through node(), so the result is typed as an attribute.
        return oid == 0L ? null : AttributeNode.refAt(pageOf(getPageSession(), oid), toSlot(oid));
    }

    private void setFirstAttribute(StoredAttribute attr) {
        // Null clears the chain head to 0, the empty-chain marker.
        write(FIRST_ATTR, attr == null ? 0L : attr.getOid(), -1, 0);
    }

    /** The attributes in stored order. */
    public List<StoredAttribute> getAttributeList() {
        List<StoredAttribute> list = new ArrayList<StoredAttribute>();
        // Follows each attribute's second reference, which addAttribute uses as the next link.
        for (StoredAttribute a = getFirstAttribute(); a != null; a = a.getSecondRef()) {
            list.add(a);
        }
        return list;
    }

    @Override
    public boolean hasAttributes() {
        // Tests the head oid only, so any attribute, including a namespace declaration, makes this
        // true.
        return readRef(FIRST_ATTR) != 0L;
    }

    @Override
    public MinetraNamedNodeMapIf getAttributes() {
        // A new view on each call; it holds no copy, so later changes show through.
        return new AttributeMap();
    }

    private static boolean sameUri(String a, String b) {
        // Null and the empty string both mean no namespace: sameUri(null, "") is true while
        // sameUri("", "u") is false.
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty();
        }
        return a.equals(b);
    }

    public StoredAttribute getAttributeNode(String name) {
        // Linear scan by qualified name; if names repeat, the first in chain order wins.
        for (StoredAttribute a = getFirstAttribute(); a != null; a = a.getSecondRef()) {
            if (a.getNodeName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    public StoredAttribute getAttributeNodeNS(String namespaceURI, String localName) {
        for (StoredAttribute a = getFirstAttribute(); a != null; a = a.getSecondRef()) {
            // localName must not be null; it may match either the attribute's local name or its
            // full node name, so an attribute stored without a local name can still be found.
            if (sameUri(namespaceURI, a.getNamespaceURI())
                    && (localName.equals(a.getLocalName()) || localName.equals(a.getNodeName()))) {
                return a;
            }
        }
        return null;
    }

    public String getAttribute(String name) {
        StoredAttribute a = getAttributeNode(name);
        // An absent attribute yields the empty string, as DOM requires, not null.
        return a == null ? "" : a.getValue();
    }

    public String getAttributeNS(String namespaceURI, String localName) {
        StoredAttribute a = getAttributeNodeNS(namespaceURI, localName);
        return a == null ? "" : a.getValue();
    }

    public boolean hasAttribute(String name) {
        return getAttributeNode(name) != null;
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return getAttributeNodeNS(namespaceURI, localName) != null;
    }

    /** Appends the attribute to this element's list and makes this element its owner. */
    public void addAttribute(StoredAttribute attr) {
        // Writability is checked before any record is touched, so a read-only element is left
        // unchanged.
        checkWritable();
        // The first reference becomes the owner and the second is cleared so that the attribute
        // ends the chain.
        attr.setFirstRef(this);
        attr.setSecondRef(null);
        StoredAttribute last = null;
        // Walks to the tail, so appending costs one read per existing attribute.
        for (StoredAttribute a = getFirstAttribute(); a != null; a = a.getSecondRef()) {
            last = a;
        }
        // An empty chain has no tail to link from, so the head field is set instead.
        if (last == null) {
            setFirstAttribute(attr);
        }
        else {
            last.setSecondRef(attr);
        }
    }

    /** Unlinks the attribute from this element's list; its storage stays. */
    private void unlinkAttribute(StoredAttribute attr) {
        StoredAttribute prev = null;
        for (StoredAttribute a = getFirstAttribute(); a != null; a = a.getSecondRef()) {
            // Compared by oid, since each getFirstAttribute and getSecondRef call makes a new
            // wrapper.
            if (a.getOid() == attr.getOid()) {
                StoredAttribute next = a.getSecondRef();
                // Removing the head moves the head field to its successor; otherwise the
                // predecessor's next link skips over it.
                if (prev == null) {
                    setFirstAttribute(next);
                }
                else {
                    prev.setSecondRef(next);
                }
                // Both references are cleared so the attribute no longer claims an owner and can
                // be added to another element.
                attr.setSecondRef(null);
                attr.setFirstRef(null);
                return;
            }
            prev = a;
        }
        // Reached only when the chain ends without the attribute.
        throw new DOMException(DOMException.NOT_FOUND_ERR, "The attribute is not an attribute of this element");
    }

    /**
     * Sets the attribute, replacing one of the same name; the index of the document takes in the
     * new attribute when updateIndex is true. Returns the replaced attribute or null.
     */
    public StoredAttribute setAttributeNode(Attr newAttr, boolean updateIndex) {
        checkWritable();
        // Only stored attributes can be linked, since the chain holds oids.
        if (!(newAttr instanceof StoredAttribute)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The attribute was not created by this database");
        }
        StoredAttribute attr = (StoredAttribute) newAttr;
        ElementNode owner = attr.getFirstRef();
        if (owner != null && owner.getOid() != getOid()) {
            throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR, "The attribute belongs to another element");
        }
        // An attribute already owned by this element is left where it is, and null is returned
        // because nothing was replaced.
        if (owner != null) {
            return null;
        }
        // Namespace-aware attributes are matched by namespace and local name, others by qualified
        // name.
        StoredAttribute old = attr.getLocalName() != null
                ? getAttributeNodeNS(attr.getNamespaceURI(), attr.getLocalName())
                : getAttributeNode(attr.getNodeName());
        if (old != null) {
            // The old attribute leaves the index before it is unlinked, and the new one enters
            // only after it is linked.
            if (updateIndex) {
                getDocument().updateIndex(old, false);
            }
            unlinkAttribute(old);
        }
        // The new attribute is appended at the end, so replacing a="1" with a="2" moves a to the
        // last position and returns the old node.
        addAttribute(attr);
        if (updateIndex) {
            getDocument().updateIndex(attr, true);
        }
        return old;
    }

    public StoredAttribute setAttributeNode(AttributeNode attr, boolean updateIndex) {
        return setAttributeNode((Attr) attr, updateIndex);
    }

    public StoredAttribute setAttributeNode(Attr newAttr) {
        // Both DOM entry points, this one and setAttributeNodeNS, update the index.
        return setAttributeNode(newAttr, true);
    }

    public StoredAttribute setAttributeNodeNS(Attr newAttr) {
        return setAttributeNode(newAttr, true);
    }

    public StoredAttribute removeAttributeNode(Attr oldAttr) {
        checkWritable();
        if (!(oldAttr instanceof StoredAttribute)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The attribute is not an attribute of this element");
        }
        StoredAttribute attr = (StoredAttribute) oldAttr;
        // Ownership is checked by oid through the attribute's first reference; an attribute with
        // no owner counts as not found.
        if (attr.getFirstRef() == null || attr.getFirstRef().getOid() != getOid()) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The attribute is not an attribute of this element");
        }
        // Unlike setAttributeNode, removal always updates the index; the attribute's storage
        // stays, and it is returned with no owner.
        getDocument().updateIndex(attr, false);
        unlinkAttribute(attr);
        return attr;
    }

    public void setAttribute(String name, String value) {
        StoredAttribute a = getAttributeNode(name);
        // An existing attribute only has its value changed in place; its node and position stay
        // the same.
        if (a != null) {
            a.setValue(value);
            return;
        }
        // A new attribute is created by the owner document and then linked with an index update.
        StoredAttribute attr = getOwnerDocument().createAttribute(name);
        attr.setValue(value);
        setAttributeNode((Attr) attr, true);
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        // The prefix is dropped for the lookup, so xl:href is searched as local name href in the
        // given namespace, while the full qualified name is kept when creating.
        int colon = qualifiedName.indexOf(':');
        String local = colon < 0 ? qualifiedName : qualifiedName.substring(colon + 1);
        StoredAttribute a = getAttributeNodeNS(namespaceURI, local);
        if (a != null) {
            a.setValue(value);
            return;
        }
        StoredAttribute attr = getOwnerDocument().createAttributeNS(namespaceURI, qualifiedName);
        attr.setValue(value);
        setAttributeNode((Attr) attr, true);
    }

    public void removeAttribute(String name) {
        StoredAttribute a = getAttributeNode(name);
        // Removing an absent name is silently ignored, unlike removeNamedItem in the attribute
        // map.
        if (a != null) {
            removeAttributeNode(a);
        }
    }

    public void removeAttributeNS(String namespaceURI, String localName) {
        StoredAttribute a = getAttributeNodeNS(namespaceURI, localName);
        if (a != null) {
            removeAttributeNode(a);
        }
    }

    public void setIdAttribute(String name, boolean isId) {
        // An unknown name gives null here, which setIdAttributeNode rejects with NOT_FOUND_ERR.
        setIdAttributeNode(getAttributeNode(name), isId);
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
        setIdAttributeNode(getAttributeNodeNS(namespaceURI, localName), isId);
    }

    /** Marks the attribute as of DTD type ID (code 1) or CDATA (code 0). */
    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        // Ownership is checked before writability, so an attribute of another element gives
        // NOT_FOUND_ERR even on a read-only element.
        if (!(idAttr instanceof StoredAttribute) || ((StoredAttribute) idAttr).getFirstRef() == null
                || ((StoredAttribute) idAttr).getFirstRef().getOid() != getOid()) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The attribute is not an attribute of this element");
        }
        checkWritable();
        ((StoredAttribute) idAttr).setAttrType(isId ? 1 : 0);
    }

    /* ---------- namespaces ---------- */

    private static boolean isNamespaceDeclaration(StoredAttribute a) {
        // Any one of three tests is enough: the xmlns namespace, the bare default declaration
        // named xmlns, or the xmlns prefix.
        return XMLNS_NS.equals(a.getNamespaceURI()) || "xmlns".equals(a.getNodeName())
                || "xmlns".equals(a.getPrefix());
    }

    /**
     * The namespace nodes in scope at this element: the declarations of this element and its
     * ancestors, the nearest declaration of each prefix first.
     */
    public Iterator<NamespaceNode> getNamespaceNodes() {
        List<NamespaceNode> result = new ArrayList<NamespaceNode>();
        Set<String> seen = new HashSet<String>();
        // Walks from this element up through element ancestors and stops at the first parent that
        // is null or not an element.
        for (StoredNode n = this; n instanceof ElementNode; n = n.getParentNode()) {
            for (StoredAttribute a = ((ElementNode) n).getFirstAttribute(); a != null; a = a.getSecondRef()) {
                if (isNamespaceDeclaration(a)) {
                    // The default declaration is keyed by the empty prefix, the others by their
                    // local name.
                    String prefix = "xmlns".equals(a.getNodeName()) ? "" : a.getLocalName();
                    // The set keeps only the first declaration met for each prefix; since this
                    // element is visited first, a child's xmlns:a hides its parent's, while the
                    // parent's xmlns:b still appears.
                    if (seen.add(prefix)) {
                        result.add(new NamespaceNode(a));
                    }
                }
            }
        }
        return result.iterator();
    }

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /** The namespace bound to the prefix (null for the default namespace) at this element. */
    @Override
    public String lookupNamespaceURI(String prefix) {
        // The xml prefix is bound by definition and is never declared.
        if ("xml".equals(prefix)) {
            return XML_NS;
        }
        for (StoredNode n = this; n instanceof ElementNode; n = n.getParentNode()) {
            ElementNode e = (ElementNode) n;
            String uri = e.getNamespaceURI();
            String own = e.getPrefix();
            // An element's own name counts as a binding of its prefix; a null prefix asks for the
            // default namespace and matches an element without a prefix.
            if (uri != null && !uri.isEmpty() && (prefix == null ? own == null || own.isEmpty() : prefix.equals(own))) {
                return uri;
            }
            for (StoredAttribute a = e.getFirstAttribute(); a != null; a = a.getSecondRef()) {
                if (!isNamespaceDeclaration(a)) {
                    continue;
                }
                boolean isDefault = "xmlns".equals(a.getNodeName());
                // Within one element the name binding is checked before the declarations; a null
                // prefix matches only the bare xmlns attribute.
                if (prefix == null ? isDefault : (!isDefault && prefix.equals(a.getLocalName()))) {
                    String value = a.getValue();
                    // An empty declared value undeclares the prefix, so the search stops with null
                    // instead of going on to the ancestors.
                    return value.isEmpty() ? null : value;
                }
            }
        }
        return null;
    }

    /** A prefix bound to the namespace at this element, the nearest binding first. */
    @Override
    public String lookupPrefix(String namespaceURI) {
        // No prefix can be bound to a null or empty namespace.
        if (namespaceURI == null || namespaceURI.isEmpty()) {
            return null;
        }
        for (StoredNode n = this; n instanceof ElementNode; n = n.getParentNode()) {
            ElementNode e = (ElementNode) n;
            String own = e.getPrefix();
            // A candidate is kept only if resolving it from this element gives the same namespace:
            // if an ancestor binds p to U and this element rebinds p to V, lookupPrefix(U) skips
            // p.
            if (namespaceURI.equals(e.getNamespaceURI()) && own != null && !own.isEmpty()
                    && namespaceURI.equals(lookupNamespaceURI(own))) {
                return own;
            }
            for (StoredAttribute a = e.getFirstAttribute(); a != null; a = a.getSecondRef()) {
                // Default declarations are skipped since they bind no prefix.
                if (isNamespaceDeclaration(a) && !"xmlns".equals(a.getNodeName())
                        && namespaceURI.equals(a.getValue())
                        && namespaceURI.equals(lookupNamespaceURI(a.getLocalName()))) {
                    return a.getLocalName();
                }
            }
        }
        return null;
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        String uri = lookupNamespaceURI(null);
        // Without a default namespace, only null or the empty string count as the default.
        return uri == null ? namespaceURI == null || namespaceURI.isEmpty() : uri.equals(namespaceURI);
    }

    /* ---------- children ---------- */

    public MinetraNodeListIf getElementsByTagName(String tagName) {
        return new TreeWalkerNodeList(getElementsByTagNameWalker(tagName));
    }

    public MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName) {
        return new TreeWalkerNodeList(getElementsByTagNameWalkerNS(namespaceURI, localName));
    }

    public ElementNode getFirstElementChild() {
        // Text and other non-element children are skipped.
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof ElementNode) {
                return (ElementNode) c;
            }
        }
        return null;
    }

    public ElementNode getLastElementChild() {
        // Scans backward from the last child, skipping non-elements.
        for (StoredNode c = getLastChild(); c != null; c = c.getPreviousSibling()) {
            if (c instanceof ElementNode) {
                return (ElementNode) c;
            }
        }
        return null;
    }

    public ElementNode getPreviousElementSibling() {
        for (StoredNode c = getPreviousSibling(); c != null; c = c.getPreviousSibling()) {
            if (c instanceof ElementNode) {
                return (ElementNode) c;
            }
        }
        return null;
    }

    public ElementNode getNextElementSibling() {
        for (StoredNode c = getNextSibling(); c != null; c = c.getNextSibling()) {
            if (c instanceof ElementNode) {
                return (ElementNode) c;
            }
        }
        return null;
    }

    public int getChildElementCount() {
        int n = 0;
        // Counts by walking siblings, so the cost grows with the number of all children, elements
        // or not.
        for (ElementNode c = getFirstElementChild(); c != null; c = c.getNextElementSibling()) {
            n++;
        }
        return n;
    }

    /* ---------- XLink ---------- */

    private String xlink(String name) {
        // Unlike getAttributeNS, this gives null for an absent attribute, which the callers below
        // use to choose their defaults.
        StoredAttribute a = getAttributeNodeNS(XLINK_NS, name);
        return a == null ? null : a.getValue();
    }

    public String getHRef() {
        return xlink("href");
    }

    public String getLabel() {
        String label = xlink("label");
        // A missing label reads as the empty string.
        return label == null ? "" : label;
    }

    public String getShow() {
        String show = xlink("show");
        return show == null ? "" : show;
    }

    /** The XLink type of this element: its xlink:type attribute, or "none" without one. */
    @Override
    public String getLinkType() {
        String type = xlink("type");
        // Any value that is present counts, even one outside the XLink types, and makes isLink
        // true.
        return type == null ? "none" : type;
    }

    @Override
    public boolean isLink() {
        return !"none".equals(getLinkType());
    }

    /** A simple or extended link: an element whose links a filter collects. */
    public boolean hasLinks() {
        String type = getLinkType();
        return "simple".equals(type) || "extended".equals(type);
    }

    /** A simple link or a locator: an element whose href points at resources. */
    public boolean isLocationRoot() {
        String type = getLinkType();
        // Both the type and a present href are needed; a simple link without href is not a
        // location root.
        return ("simple".equals(type) || "locator".equals(type)) && getHRef() != null;
    }

    /** The arcs of this extended link: its children of XLink type arc. */
    public Iterator<ElementNode> getArcs() {
        // A null label means every arc child matches, whatever its label.
        return childrenOfLinkType("arc", null);
    }

    private Iterator<ElementNode> childrenOfLinkType(String type, String label) {
        List<ElementNode> list = new ArrayList<ElementNode>();
        for (ElementNode c = getFirstElementChild(); c != null; c = c.getNextElementSibling()) {
            String t = c.getLinkType();
            // A null type selects both resources and locators, the ends an arc can connect; a null
            // label accepts any label.
            boolean match = type != null ? type.equals(t) : ("resource".equals(t) || "locator".equals(t));
            if (match && (label == null || label.equals(c.getLabel()))) {
                list.add(c);
            }
        }
        return list.iterator();
    }

    /** The resources and locators of the enclosing link that this arc starts from. */
    public Iterator<ElementNode> getStartingResources() {
        // The from attribute names the label of the ends; without it, every end of the link is
        // returned.
        return arcEnds(xlink("from"));
    }

    /** The resources and locators of the enclosing link that this arc leads to. */
    public Iterator<ElementNode> getEndingResources() {
        return arcEnds(xlink("to"));
    }

    private Iterator<ElementNode> arcEnds(String label) {
        StoredNode parent = getParentNode();
        // Ends are found among the siblings under the enclosing link, so an arc whose parent is
        // not an element has none.
        if (!(parent instanceof ElementNode)) {
            return new ArrayList<ElementNode>().iterator();
        }
        // an arc without the label attribute connects all labelled ends of its link
        return ((ElementNode) parent).childrenOfLinkType(null, label == null || label.isEmpty() ? null : label);
    }

    /**
     * The nodes that this element's href points at: a bare name fragment is an ID of this document,
     * any other fragment is an XPointer evaluated against this element.
     */
    public IterableIterator<? extends MinetraLocationIf> getReferencedResources() {
        String href = getHRef();
        if (href == null || href.isEmpty()) {
            // An element without href references nothing and gives an empty result, not an error.
            return IterableIterators.empty();
        }
        int hash = href.indexOf('#');
        // Only an href whose first character is # is resolved; any other href, with or without a
        // fragment, raises the exception.
        if (hash < 0 || hash > 0) {
            throw new MinetraException(2, "Only references within the document are resolved: " + href);
        }
        String fragment = href.substring(1);
        // A fragment of a letter or underscore followed by letters, digits, dots, underscores or
        // hyphens is a bare name: #sec1 is looked up as an ID, while #xpointer(id('a')) fails the
        // pattern at the parenthesis and goes to the XPointer query.
        if (fragment.matches("[\\p{L}_][\\p{L}\\p{N}._-]*")) {
            List<StoredNode> result = new ArrayList<StoredNode>();
            Element e = getOwnerDocument().getElementById(fragment);
            // An ID that is unknown, or that resolves to a node that is not a stored node, leaves
            // the result empty.
            if (e instanceof StoredNode) {
                result.add((StoredNode) e);
            }
            return IterableIterators.wrap(result.iterator());
        }
        return executeXPointerQuery(fragment).getLocationSetValue();
    }

    /* ---------- storage ---------- */

    @Override
    public ElementNode cloneFor(AbstractSession session) {
        // The same page id and slot are looked up in the other session, giving a wrapper of the
        // same record there.
        Page p = session.getPage(getPageId());
        return new ElementNode(p, getSlot());
    }

    /**
     * Writes the two flag bytes and the six codes, then the attribute chain (each attribute
     * writes the next one) and then the children one by one, ended by the type byte -128.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stage) throws IOException {
        Loc loc = new Loc(false);
        // Both header bytes are copied raw, so the read-only flag travels with the element.
        serializer.writeByte(loc.data[loc.start]);
        serializer.writeByte(loc.data[loc.start + 1]);
        for (int i = 0; i < NCODES; i++) {
            // Only the codes are written, not the oids; deserializeValue starts the new record
            // with all links at 0 and restores them from the attribute and child stream.
            serializer.writeInt(readCode(i));
        }
        // The children stage is built first so that it runs after the returned continuation has
        // written the attribute chain.
        stage = new ChildrenSerializeStage(getFirstChild(), stage);
        return new RefSerializeContinuation(getFirstAttribute(), stage);
    }

    /** Mirrors serializeValue: a new record is allocated and filled as the parts arrive. */
    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        // Reads in the order serializeValue wrote: two header bytes, then the six codes.
        byte flag0 = deserializer.readByte();
        byte flag1 = deserializer.readByte();
        int[] codes = new int[NCODES];
        for (int i = 0; i < NCODES; i++) {
            codes[i] = deserializer.readInt();
        }
        AbstractSession session = deserializer.getSession();
        // All links start at 0; the stages below set the attribute head and append the children
        // once they are read.
        long[] refs = new long[NREFS];
        int len = encodedLength(refs, codes);
        // The record is allocated from the page of the document being loaded into.
        long ps = allocateSpace(session, deserializer.getOwner().getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int start = Page.readShort(data, slotOffset(data, slot));
        data[start] = flag0;
        data[start + 1] = flag1;
        encode(data, start + 2, refs, codes);
        // Called before any stage runs, because the stages set links through this object.
        reposition(page, slot);

        // -128 here means the element had no attributes; any other value is the type byte of the
        // first attribute.
        int type = deserializer.readByte();
        if (type == -128) {
            return new ChildrenDeserializeStage(null, stack);
        }
        // An empty placeholder of that type; the continuation fills it and its chain, and the
        // children stage then links the chain to this element.
        StoredAttribute first = AttributeNode.refAtTyped(null, 0, type);
        stack = new ChildrenDeserializeStage(first, stack);
        return new RefDeserializeContinuation(first, stack);
    }

    /** Writes the child and then, in a new stage, its following siblings. */
    private static final class ChildrenSerializeStage extends ChainedStage {
        private final StoredNode child;

        ChildrenSerializeStage(StoredNode child, ChainedStage next) {
            super(next);
            this.child = child;
        }

        @Override
        public ChainedStage process(Serializer serializer, ChainedStage stage) throws IOException {
            // A null child means the previous stage wrote the last sibling, so the end marker -128
            // is written.
            if (child == null) {
                serializer.writeByte((byte) -128);
                return stage;
            }
            // The next sibling is read when this stage runs, and its stage runs only after the
            // child's continuation has written the child.
            return new RefSerializeContinuation(child, new ChildrenSerializeStage(child.getNextSibling(), stage));
        }
    }

    /**
     * Links the attributes read so far to this element, then reads the children: each child is
     * appended once read, and the stage repeats until the type byte -128.
     */
    private final class ChildrenDeserializeStage extends DeserializeStack {
        private final StoredAttribute firstAttribute;

        ChildrenDeserializeStage(StoredAttribute firstAttribute, DeserializeStack next) {
            super(next);
            this.firstAttribute = firstAttribute;
        }

        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
            // Attributes are linked only now, after the continuation has read the whole chain; a
            // null head leaves FIRST_ATTR at 0.
            if (firstAttribute != null) {
                setFirstAttribute(firstAttribute);
                for (StoredAttribute a = firstAttribute; a != null; a = a.getSecondRef()) {
                    // Every attribute in the chain gets this element as its owner.
                    a.setFirstRefRaw(ElementNode.this);
                }
            }
            return new ChildDeserializeStage(stack);
        }
    }

    private final class ChildDeserializeStage extends DeserializeStack {

        ChildDeserializeStage(DeserializeStack next) {
            super(next);
        }

        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
            // Each stage reads one type byte; -128 ends the child list and returns to the outer
            // stack.
            int type = deserializer.readByte();
            if (type == -128) {
                return stack;
            }
            // A placeholder of the read type, filled by the continuation before the append stage
            // runs.
            final StoredNode child = StoredNode.newInstance(null, 0, type);
            DeserializeStack append = new DeserializeStack(stack) {
                @Override
                public DeserializeStack resume(Deserializer d, DeserializeStack rest) {
                    // The child is appended only once its content is read, and the stage then
                    // repeats for the next child.
                    appendChild(child, false);
                    return new ChildDeserializeStage(rest);
                }
            };
            return new RefDeserializeContinuation(child, append);
        }
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        // Attributes, then children, then the parent are offered with the shared seen set;
        // collectTodo runs last over what was gathered.
        for (StoredAttribute a = getFirstAttribute(); a != null; a = a.getSecondRef()) {
            collectObject(seen, todo, a);
        }
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            collectObject(seen, todo, c);
        }
        collectObject(seen, todo, node(readRef(PARENT)));
        collectTodo(seen, todo);
    }

    /* ---------- the attribute map ---------- */

    /** A live view of this element's attributes. */
    private final class AttributeMap implements MinetraNamedNodeMapIf {

        public MinetraNodeIf getNamedItem(String name) {
            return getAttributeNode(name);
        }

        public MinetraNodeIf setNamedItem(Node newItem) {
            // The cast to Attr fails with ClassCastException for a node that is not an attribute,
            // before setAttributeNode runs.
            return setAttributeNode((Attr) newItem, true);
        }

        public MinetraNodeIf removeNamedItem(String name) {
            StoredAttribute a = getAttributeNode(name);
            // Unlike removeAttribute, an absent name raises NOT_FOUND_ERR here.
            if (a == null) {
                throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute " + name);
            }
            return removeAttributeNode(a);
        }

        /**
         * A negative or too large index gives null; each call walks the chain up to the index.
         */
        public MinetraNodeIf item(int index) {
            int i = 0;
            for (StoredAttribute a = getFirstAttribute(); a != null; a = a.getSecondRef()) {
                if (i++ == index) {
                    return a;
                }
            }
            return null;
        }

        /**
         * Counted by walking the chain on each call, since the length is not stored.
         */
        public int getLength() {
            int n = 0;
            for (StoredAttribute a = getFirstAttribute(); a != null; a = a.getSecondRef()) {
                n++;
            }
            return n;
        }

        public MinetraNodeIf getNamedItemNS(String namespaceURI, String localName) {
            return getAttributeNodeNS(namespaceURI, localName);
        }

        public MinetraNodeIf setNamedItemNS(Node newItem) {
            return setAttributeNode((Attr) newItem, true);
        }

        public MinetraNodeIf removeNamedItemNS(String namespaceURI, String localName) {
            StoredAttribute a = getAttributeNodeNS(namespaceURI, localName);
            if (a == null) {
                throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute {" + namespaceURI + "}" + localName);
            }
            return removeAttributeNode(a);
        }
    }

    /* ---------- PSVI ---------- */

    /** A stored node keeps its properties; the node itself serves as their holder. */
    public ItemPSVI constant() {
        return this;
    }

    /** The properties follow later changes of the node. */
    public boolean isConstant() {
        return false;
    }

    /** The validation context is not stored in the database. */
    public String getValidationContext() {
        return null;
    }

    /** Error messages are not stored in the database, like the error codes. */
    public StringList getErrorMessages() {
        throw new UnsupportedOperationException("Error messages are not stored in the database");
    }

    /** The value as validated: the string value of a node that validation found valid. */
    public String getSchemaNormalizedValue() {
        // Any other validity, including not known, yields null.
        return getValidity() == ItemPSVI.VALIDITY_VALID ? asString() : null;
    }

    /** The actual value is not stored in the database (see getActualNormalizedValue). */
    public XSValue getSchemaValue() {
        return null;
    }

    /** The default or fixed value of the declaration, if the schema gives one. */
    public String getSchemaDefault() {
        XSElementDeclaration decl = getElementDeclaration();
        // Null when there is no declaration or it gives no default or fixed value.
        return decl == null ? null : decl.getConstraintValue();
    }
}
