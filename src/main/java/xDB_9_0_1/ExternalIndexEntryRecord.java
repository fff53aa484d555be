/*
 * Writes and replays log records that add or remove one entry of an external index plugin: an
 * add/remove flag, a long value and an optional composite posting tree. writeRecord sizes the
 * record with treeSize and valuesSize, fills it with writeTree and writeValues, and hands it to
 * the session log. apply reads the same layout back starting at the offset it is given, rebuilds
 * the tree as LocalCompositePosting nodes through readTree and readValues, and passes it with the
 * log sequence number to the index the session resolves. The write and read sides must keep the
 * same field order and type codes.
 */
package xDB_9_0_1;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.CompositePostingNode;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;

import java.util.ArrayList;
import java.util.List;

public final class ExternalIndexEntryRecord extends ExternalIndexRecord {
    public static void writeRecord(final ServerSession session, final String pluginFactoryClassname, final String pluginName, final String indexName, final CompositePostingNode tree, final long value, final boolean add) {
        final int pluginInfoEnd = getPluginInfoEnd(pluginFactoryClassname, pluginName, indexName);
        final int treeLength = (tree == null) ? 0 : treeSize(tree);
        // After the plugin info come a one-byte add flag, an eight-byte value and a one-byte
        // tree-present flag, which give the fixed 10. For example, with pluginInfoEnd 40 and no
        // tree, the add flag sits at 40, the value at 41 to 48, the tree flag at 49, and length is
        // 50.
        final int length = pluginInfoEnd + 10 + treeLength;
        int k;
        final byte[] record = new byte[k = length];
        // The record type written here must equal getType's 56, because replay keys on it.
        writeType(record, 56);
        writePluginInfo(record, session, pluginFactoryClassname, pluginName, indexName);
        Page.writeByte(record, k = pluginInfoEnd, add ? 1 : 0);
        Page.writeLong(record, ++k, value);
        if (tree == null) {
            Page.writeByte(record, k += 8, 0);
        }
        else {
            Page.writeByte(record, k += 8, 1);
            // The tree starts right after its flag, at pluginInfoEnd + 10. The end offset
            // writeTree returns is not needed, since length was computed beforehand.
            writeTree(record, ++k, tree);
        }
        session.logRecord(record, length);
    }
    
    /**
     * Encodes one node in pre-order: component index, child number and child count as varints,
     * then each child, then the value count and the values, then a one-byte sibling flag followed
     * by the sibling. It returns the offset just past the node and its whole sibling chain.
     */
    private static int writeTree(final byte[] record, int k, final CompositePostingNode tree) {
        final int componentIndex = tree.getComponentIndex();
        PersistentNode.writeVarInt(record, k, componentIndex);
        k += PersistentNode.varIntSize(componentIndex);
        final int childNumber = tree.getChildNumber();
        PersistentNode.writeVarInt(record, k, childNumber);
        k += PersistentNode.varIntSize(childNumber);
        final List<CompositePostingNode> children = tree.getChildren();
        // A null children list is written as count 0, the same as an empty list.
        final int nChildren = (children != null) ? children.size() : 0;
        PersistentNode.writeVarInt(record, k, nChildren);
        k += PersistentNode.varIntSize(nChildren);
        for (int i = 0; i < nChildren; ++i) {
            k = writeTree(record, k, children.get(i));
        }
        final List<?> values = tree.getValues();
        final int nValues = (values != null) ? values.size() : 0;
        PersistentNode.writeVarInt(record, k, nValues);
        k += PersistentNode.varIntSize(nValues);
        // Values are written only when the count is positive, so a null list and an empty list
        // encode the same way.
        if (nValues > 0) {
            k = writeValues(record, k, values);
        }
        final CompositePostingNode sibling = tree.getNextSibling();
        if (sibling == null) {
            Page.writeByte(record, k++, 0);
        }
        else {
            Page.writeByte(record, k++, 1);
            // Siblings are written by recursion rather than a loop, so the stack grows by one
            // frame per sibling.
            k = writeTree(record, k, sibling);
        }
        return k;
    }
    
    @Override
    public int getType() {
        return 56;
    }
    
    /**
     * Reading starts at k: the add flag is at k, the value at k+1 to k+8, and the tree flag at
     * k+9. This matches the order writeRecord uses after the plugin info.
     */
    @Override
    public void apply(final ServerSession session, final byte[] record, int k, final long lsn, final String pluginFactoryClassname, final String pluginName, final String indexName) {
        final boolean add = Page.readByte(record, k) != 0;
        final long value = Page.readLong(record, ++k);
        k += 8;
        CompositePostingNode tree;
        if (Page.readByte(record, k++) == 0) {
            tree = null;
        }
        else {
            // The root is read with a null parent. Only the node from the returned pair is kept,
            // because nothing follows the tree.
            tree = readTree(record, k, null).first;
        }
        final MinetraExternalIndexIf index = session.getExternalIndex(pluginFactoryClassname, pluginName, indexName);
        // If the session resolves no index for these names, the record is read but changes
        // nothing.
        if (index != null) {
            if (add) {
                // The record's lsn is passed to the index for both add and remove.
                index.addEntry(lsn, tree, value);
            }
            else {
                index.removeEntry(lsn, tree, value);
            }
        }
    }
    
    /**
     * Mirrors writeTree field by field. Each returned Pair carries the node and the offset just
     * past it, and the caller must continue reading from that offset.
     */
    private Pair<CompositePostingNode, Integer> readTree(final byte[] record, int k, final CompositePostingNode parent) {
        final LocalCompositePosting composite = new LocalCompositePosting(parent);
        LocalCompositePosting.setComponentIndex(composite, PersistentNode.readVarInt(record, k));
        k += PersistentNode.varIntSize(LocalCompositePosting.getComponentIndex(composite));
        LocalCompositePosting.setChildNumber(composite, PersistentNode.readVarInt(record, k));
        k += PersistentNode.varIntSize(LocalCompositePosting.getChildNumber(composite));
        final int nChildren = PersistentNode.readVarInt(record, k);
        k += PersistentNode.varIntSize(nChildren);
        // A count of zero leaves children null rather than an empty list, matching how writeTree
        // encodes a null list.
        if (nChildren == 0) {
            LocalCompositePosting.setChildren(composite, null);
        }
        else {
            LocalCompositePosting.setChildren(composite, new ArrayList());
            for (int i = 0; i < nChildren; ++i) {
                // Children are built with this node as their parent.
                final Pair<CompositePostingNode, Integer> pair = readTree(record, k, (CompositePostingNode)composite);
                LocalCompositePosting.getChildren(composite).add(pair.first);
                k = pair.second;
            }
        }
        final int nValues = PersistentNode.readVarInt(record, k);
        k += PersistentNode.varIntSize(nValues);
        if (nValues == 0) {
            // With values left null, isLeaf reports false for this node.
            LocalCompositePosting.setValues(composite, null);
        }
        else {
            k = readValues(record, k, composite, nValues);
        }
        final boolean sibling = Page.readByte(record, k++) != 0;
        if (sibling) {
            // A sibling is given this node's parent, not this node, as its parent.
            final Pair<CompositePostingNode, Integer> pair2 = readTree(record, k, parent);
            LocalCompositePosting.setNextSibling(composite, pair2.first);
            k = pair2.second;
        }
        return new Pair<CompositePostingNode, Integer>(composite, k);
    }
    
    /**
     * One type code precedes all nValues values, so every value of a node is of one kind. The
     * codes are: 0 a string with a varint byte length, 1 an int in 4 bytes, 2 a long in 8, 3 a
     * float as its int bits, 4 a double as its long bits, and 5 a positioned token stored as a
     * varint position, a varint length and the string bytes.
     */
    private int readValues(final byte[] record, int k, final LocalCompositePosting composite, final int nValues) {
        final int type = PersistentNode.readVarInt(record, k);
        k += PersistentNode.varIntSize(type);
        LocalCompositePosting.setValues(composite, Lists.newArrayListWithExpectedSize(nValues));
        for (int i = 0; i < nValues; ++i) {
            switch (type) {
                case 0: {
                    final int stringLen = PersistentNode.readVarInt(record, k);
                    k += PersistentNode.varIntSize(stringLen);
                    // readString takes start and end byte offsets, and k then moves by the byte
                    // length, not by the character count.
                    LocalCompositePosting.getValues(composite).add(Page.readString(record, k, k + stringLen));
                    k += stringLen;
                    break;
                }
                case 1: {
                    final Integer intValue = Page.readInt(record, k);
                    k += 4;
                    LocalCompositePosting.getValues(composite).add(intValue);
                    break;
                }
                case 2: {
                    final Long longValue = Page.readLong(record, k);
                    k += 8;
                    LocalCompositePosting.getValues(composite).add(longValue);
                    break;
                }
                case 3: {
                    final Float floatValue = Float.intBitsToFloat(Page.readInt(record, k));
                    k += 4;
                    LocalCompositePosting.getValues(composite).add(floatValue);
                    break;
                }
                case 4: {
                    final Double doubleValue = Double.longBitsToDouble(Page.readLong(record, k));
                    k += 8;
                    LocalCompositePosting.getValues(composite).add(doubleValue);
                    break;
                }
                case 5: {
                    final int position = PersistentNode.readVarInt(record, k);
                    k += PersistentNode.varIntSize(position);
                    final int stringLen0 = PersistentNode.readVarInt(record, k);
                    k += PersistentNode.varIntSize(stringLen0);
                    final String tokenString = Page.readString(record, k, k + stringLen0);
                    k += stringLen0;
                    final MinetraExternalIndexIf.TextToken tokenWithPos = new PositionedTerm(tokenString, position);
                    LocalCompositePosting.getValues(composite).add(tokenWithPos);
                    break;
                }
                default: {
                    // Any other code means the bytes do not follow this layout, and replay stops
                    // with an exception.
                    throw new MinetraException(2, "Unknown key type value: " + type);
                }
            }
        }
        return k;
    }
    
    /**
     * The type code comes from the first value only, and every other value is cast to that type,
     * so all values in one list must share a type. The offset just past the last value is
     * returned.
     */
    private static int writeValues(final byte[] record, int k, final List<?> values) {
        final Object obj = values.get(0);
        final int type = keyType(obj);
        PersistentNode.writeVarInt(record, k, type);
        k += PersistentNode.varIntSize(type);
        for (final Object key : values) {
            switch (type) {
                case 0: {
                    final String keyString = (String)key;
                    // The byte count from encodedLength is both written as the length prefix and
                    // used to step k past the string.
                    final int len = Page.encodedLength(keyString);
                    PersistentNode.writeVarInt(record, k, len);
                    k += PersistentNode.varIntSize(len);
                    Page.writeString(record, k, keyString);
                    k += len;
                    break;
                }
                case 3: {
                    // Floats are stored through floatToIntBits, the inverse of the intBitsToFloat
                    // that readValues uses. Doubles are handled the same way with long bits.
                    Page.writeInt(record, k, Float.floatToIntBits((Float)key));
                    k += 4;
                    break;
                }
                case 1: {
                    final int intVal = (int)key;
                    Page.writeInt(record, k, intVal);
                    k += 4;
                    break;
                }
                case 4: {
                    Page.writeLong(record, k, Double.doubleToLongBits((double)key));
                    k += 8;
                    break;
                }
                case 5: {
                    final MinetraExternalIndexIf.TextToken term = (MinetraExternalIndexIf.TextToken)key;
                    final int position = term.getPosition();
                    PersistentNode.writeVarInt(record, k, position);
                    k += PersistentNode.varIntSize(position);
                    final String tokenString = term.getToken();
                    final int len2 = Page.encodedLength(tokenString);
                    PersistentNode.writeVarInt(record, k, len2);
                    k += PersistentNode.varIntSize(len2);
                    Page.writeString(record, k, tokenString);
                    k += len2;
                    break;
                }
                case 2: {
                    Page.writeLong(record, k, (long)key);
                    k += 8;
                    break;
                }
            }
        }
        return k;
    }
    
    /**
     * These codes are the ones readValues switches on, so changing one breaks replay of records
     * that were already logged. A null value matches no instanceof test and then fails on getClass
     * with a NullPointerException.
     */
    private static int keyType(final Object obj) {
        if (obj instanceof String) {
            return 0;
        }
        if (obj instanceof Integer) {
            return 1;
        }
        if (obj instanceof Long) {
            return 2;
        }
        if (obj instanceof Float) {
            return 3;
        }
        if (obj instanceof Double) {
            return 4;
        }
        if (obj instanceof MinetraExternalIndexIf.TextToken) {
            return 5;
        }
        throw new MinetraException(2, "Unknown key type " + obj.getClass().getName());
    }
    
    /**
     * Mirrors writeTree so that writeRecord can allocate the record before writing it. It counts
     * the varint sizes of the header fields and the counts, each child's size, the values, one
     * byte for the sibling flag, and the sibling's size.
     */
    private static int treeSize(final CompositePostingNode tree) {
        int k;
        k = 0 + 4;
        k += PersistentNode.varIntSize(tree.getComponentIndex());
        k += PersistentNode.varIntSize(tree.getChildNumber());
        final List<CompositePostingNode> children = tree.getChildren();
        final int nChildren = (children != null) ? children.size() : 0;
        k += PersistentNode.varIntSize(nChildren);
        for (int i = 0; i < nChildren; ++i) {
            k += treeSize(children.get(i));
        }
        final List<?> values = tree.getValues();
        final int nValues = (values != null) ? values.size() : 0;
        k += PersistentNode.varIntSize(nValues);
        if (nValues > 0) {
            k += valuesSize(values);
        }
        final CompositePostingNode sibling = tree.getNextSibling();
        k += 1;
        if (sibling != null) {
            k += treeSize(sibling);
        }
        return k;
    }
    
    /**
     * Fixed-width types are counted by multiplication; for example, three longs take varIntSize(2)
     * + 24 bytes. Strings and tokens are summed per value, each as its encoded length plus the
     * varint prefix, and tokens also add their position varint.
     */
    private static int valuesSize(final List<?> values) {
        int k = 0;
        final int type = keyType(values.get(0));
        k += PersistentNode.varIntSize(type);
        if (type == 1 || type == 3) {
            k += 4 * values.size();
        }
        else {
            if (type == 2 || type == 4) {
                return k + 8 * values.size();
            }
            for (final Object key : values) {
                if (type == 0) {
                    final String keyString = (String)key;
                    final int len = Page.encodedLength(keyString);
                    k += PersistentNode.varIntSize(len);
                    k += len;
                }
                else if (type == 5) {
                    final MinetraExternalIndexIf.TextToken term = (MinetraExternalIndexIf.TextToken)key;
                    k += PersistentNode.varIntSize(term.getPosition());
                    final String token = term.getToken();
                    final int len = Page.encodedLength(token);
                    k += PersistentNode.varIntSize(len);
                    k += len;
                }
                else {
                    throw new MinetraException(2, "Key of unknown type " + key.getClass().getName());
                }
            }
        }
        return k;
    }
    
    /**
     * Mutable node that readTree fills in through the static setters. Only the parent is fixed at
     * construction.
     */
    static class LocalCompositePosting implements CompositePostingNode
    {
        private List<CompositePostingNode> children;
        private final CompositePostingNode parent;
        private int componentIndex;
        private CompositePostingNode nextSibling;
        private List<Object> values;
        private int childNumber;
        
        public LocalCompositePosting(final CompositePostingNode parent) {
            this.parent = parent;
        }
        
        public List<CompositePostingNode> getChildren() {
            return this.children;
        }
        
        public int getComponentIndex() {
            return this.componentIndex;
        }
        
        public CompositePostingNode getParent() {
            return this.parent;
        }
        
        public CompositePostingNode getNextSibling() {
            return this.nextSibling;
        }
        
        public List<?> getValues() {
            return this.values;
        }
        
        /**
         * A node is a leaf exactly when values is non-null, which readTree arranges only when the
         * value count is above zero.
         */
        public boolean isLeaf() {
            return this.values != null;
        }
        
        public int getChildNumber() {
            return this.childNumber;
        }
        
        public static int setComponentIndex(final LocalCompositePosting posting, final int value) {
            return posting.componentIndex = value;
        }
        
        public static int getComponentIndex(final LocalCompositePosting posting) {
            return posting.componentIndex;
        }
        
        public static int setChildNumber(final LocalCompositePosting posting, final int value) {
            return posting.childNumber = value;
        }
        
        public static int getChildNumber(final LocalCompositePosting posting) {
            return posting.childNumber;
        }
        
        public static List setChildren(final LocalCompositePosting posting, final List value) {
            return posting.children = value;
        }
        
        public static List getChildren(final LocalCompositePosting posting) {
            return posting.children;
        }
        
        public static List setValues(final LocalCompositePosting posting, final List value) {
            return posting.values = value;
        }
        
        public static CompositePostingNode setNextSibling(final LocalCompositePosting posting, final CompositePostingNode value) {
            return posting.nextSibling = value;
        }
        
        public static List getValues(final LocalCompositePosting posting) {
            return posting.values;
        }
    }
}
