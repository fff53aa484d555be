/*
 * Keeps the settings of a full-text index as one variable-length record in a page slot, and reads,
 * rewrites, frees, clones and serializes each setting in place. Each accessor first turns the slot
 * into a start and end offset in the page bytes, and follows a forward marker when the record has
 * been moved. It then walks the fields in their fixed order, skipping any field whose bit is set
 * in the absent-field byte, until it reaches the one it wants. Writers resize the record with
 * removeBytes or insertBytes, and re-resolve the slot whenever insertion relocates it. Public
 * getters call lockPage before reading and public setters call unlockPage before writing; the
 * restore methods that deserializeValue uses call neither.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/*
 * Record layout: three header bytes (type, absent-field flags, -1), then name, description,
 * two relative references, options, element name, attribute name, element URI, attribute URI,
 * serialized configuration and analyzer class name. A set bit in the second header byte marks
 * the matching field as absent. Strings longer than a ninth of the page are stored elsewhere
 * and only their 8-byte id is kept in the record.
 */
abstract public class FullTextIndexBase extends ValueIndex {
    /**
     * Only addresses a record that already exists at this page and slot. The static create method
     * and deserializeValue are the two paths in this class that lay out new record bytes.
     */
    public FullTextIndexBase(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Builds a new record in two passes. The first pass adds up the total length and notes where
     * each field's length prefix and payload start. The second pass allocates that much space next
     * to the owner's page, writes the three header bytes, then writes every non-null string and
     * sets an absent bit for every null one. Description is not a parameter, so it always starts
     * out absent. Each of the two reference fields gets one byte that this method never writes.
     * The analyzer class name is the last field and gets no length prefix.
     */
    public static FullTextIndex create(AbstractNode owner, int type, String nameInternal, int optionsInternal, String elementName, String attributeName, String elementUri, String attributeUri, String analyzerClassName, String serializedConfiguration) {
        AbstractSession session = owner.getPageSession();
        // Starts at 3 so that the running length already covers the type byte, the absent-field
        // byte and the trailing header byte before any field is counted.
        int len = 3;
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // The prefix offset is captured before len moves past the prefix. This lets the second
        // pass write the length varint at offsetlength… and the payload at offset…, which begins
        // right after it. When the field is null, both offsets stay equal and no bytes are counted
        // for it.
        int offsetlengthNameInternal = len;
        if (nameInternal != null) {
            // Page.encodedLength gives the stored byte size of the string, not its character
            // count. The one-ninth-of-a-page test below compares against that byte size.
            lengthNameInternal = Page.encodedLength(nameInternal);
            // With a 4096-byte page the limit is 4096 / 9 = 455. A name that encodes to 455 bytes
            // stays inline. One that encodes to 456 bytes is replaced by an 8-byte id, so the
            // record reserves only the prefix and those 8 bytes.
            if (lengthNameInternal > session.getPageSize() / 9) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            // The prefix is sized from the length actually kept in the record, so an external
            // string's prefix encodes 8 rather than its real size.
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // Description takes no space here because create always marks it absent, so
        // offsetDescription and offsetIndexImpl name the same position. The byte counted next
        // belongs to the first of the two relative references.
        int offsetDescription = len;
        int offsetIndexImpl = len;
        // One byte is counted for the first reference varlong. readReferenceLocked treats a
        // decoded 0 as null, so a later writeReference grows this field only when a real reference
        // needs more room.
        len++;
        int offsetDomContext = len;
        // One byte is counted for the second reference, the one readParentNode decodes. It is
        // treated the same way as the first.
        len++;
        int offsetOptionsInternal = len;
        // Options are always present and have no absent bit. They take exactly as many bytes as
        // their varint encoding needs.
        len += varIntSize(optionsInternal);
        int offsetElementName = len;
        int lengthElementName = 0;
        boolean bigElementName = false;
        int offsetlengthElementName = len;
        // Element name, attribute name, element URI, attribute URI and serialized configuration
        // all follow the same pattern as the name. Each has an optional length-prefixed string, an
        // 8-byte id when it exceeds the page limit, and no bytes at all when null.
        if (elementName != null) {
            lengthElementName = Page.encodedLength(elementName);
            if (lengthElementName > session.getPageSize() / 9) {
                bigElementName = true;
                lengthElementName = 8;
            }
            len += varIntSize(lengthElementName);
            offsetElementName = len;
            len += lengthElementName;
        }
        int offsetAttributeName = len;
        int lengthAttributeName = 0;
        boolean bigAttributeName = false;
        int offsetlengthAttributeName = len;
        if (attributeName != null) {
            lengthAttributeName = Page.encodedLength(attributeName);
            if (lengthAttributeName > session.getPageSize() / 9) {
                bigAttributeName = true;
                lengthAttributeName = 8;
            }
            len += varIntSize(lengthAttributeName);
            offsetAttributeName = len;
            len += lengthAttributeName;
        }
        int offsetElementURI = len;
        int lengthElementURI = 0;
        boolean bigElementURI = false;
        int offsetlengthElementURI = len;
        if (elementUri != null) {
            lengthElementURI = Page.encodedLength(elementUri);
            if (lengthElementURI > session.getPageSize() / 9) {
                bigElementURI = true;
                lengthElementURI = 8;
            }
            len += varIntSize(lengthElementURI);
            offsetElementURI = len;
            len += lengthElementURI;
        }
        int offsetAttributeURI = len;
        int lengthAttributeURI = 0;
        boolean bigAttributeURI = false;
        int offsetlengthAttributeURI = len;
        if (attributeUri != null) {
            lengthAttributeURI = Page.encodedLength(attributeUri);
            if (lengthAttributeURI > session.getPageSize() / 9) {
                bigAttributeURI = true;
                lengthAttributeURI = 8;
            }
            len += varIntSize(lengthAttributeURI);
            offsetAttributeURI = len;
            len += lengthAttributeURI;
        }
        int offsetSerializedConfiguration = len;
        int lengthSerializedConfiguration = 0;
        boolean bigSerializedConfiguration = false;
        int offsetlengthSerializedConfiguration = len;
        if (serializedConfiguration != null) {
            lengthSerializedConfiguration = Page.encodedLength(serializedConfiguration);
            if (lengthSerializedConfiguration > session.getPageSize() / 9) {
                bigSerializedConfiguration = true;
                lengthSerializedConfiguration = 8;
            }
            len += varIntSize(lengthSerializedConfiguration);
            offsetSerializedConfiguration = len;
            len += lengthSerializedConfiguration;
        }
        // No offsetlength variable exists for the analyzer class name because the record keeps no
        // prefix for it. Its length is simply whatever remains between its offset and the record
        // end.
        int offsetAnalyzerClassName = len;
        int lengthAnalyzerClassName = 0;
        boolean bigAnalyzerClassName = false;
        if (analyzerClassName != null) {
            lengthAnalyzerClassName = Page.encodedLength(analyzerClassName);
            if (lengthAnalyzerClassName > session.getPageSize() / 9) {
                bigAnalyzerClassName = true;
                lengthAnalyzerClassName = 8;
            }
            // Only the payload is counted here, with no varIntSize term, which matches the missing
            // prefix.
            len += lengthAnalyzerClassName;
        }
        // allocateSpace places the record relative to the owner's page and returns a location.
        // pageOf and toSlot split that location into the page and the slot index that the writes
        // below use.
        long location = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, location);
        int slot = toSlot(location);
        byte[] data = page.getWritableData();
        // slotOffset finds the slot's table entry. The short stored there is the record's first
        // byte in the page array, and every field offset computed above is added to it.
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        data[start] = 0;
        // Only the low seven bits of type are kept. For example, type 200 (binary 11001000) is
        // stored as 72. The first byte therefore always lies between 0 and 127, so it can never
        // read as -127 or -128, the values that readers treat as a forward marker.
        data[start] |= ((type & (0xFF >> (8 - 7))) << 0);
        // The absent-field byte starts at zero, meaning every field is present. The branches below
        // OR in one bit for each null field.
        data[start + 1] = 0;
        data[start + 2] = -1;
        // Fields are written in record order. Each present string gets its length varint first and
        // then either its inline bytes or an 8-byte id.
        if (nameInternal == null) {
            data[start + 1] |= 0x40;
        } else {
            writeVarInt(data, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageId();
                // storeString writes the long string elsewhere under the owner's page id and
                // returns the id kept in the record. The page's writable buffer is fetched again
                // afterwards, so the id goes into the buffer the page currently holds rather than
                // the array obtained before storing.
                long stringId = storeString(session, ownerId, nameInternal);
                data = page.getWritableData();
                writeReferenceId(data, start + offsetNameInternal, stringId);
            } else {
                Page.writeString(data, start + offsetNameInternal, nameInternal);
            }
        }
        // The description bit is always set at creation. A later setDescription clears it and
        // inserts the bytes.
        data[start + 1] |= 0x80;
        // The options value has no absent case, so it is written unconditionally at the offset
        // reserved in the first pass.
        writeVarInt(data, start + offsetOptionsInternal, optionsInternal);
        if (elementName == null) {
            data[start + 1] |= 0x20;
        } else {
            writeVarInt(data, start + offsetlengthElementName, lengthElementName);
            if (bigElementName) {
                long ownerId = owner.getPageId();
                long stringId = storeString(session, ownerId, elementName);
                data = page.getWritableData();
                writeReferenceId(data, start + offsetElementName, stringId);
            } else {
                Page.writeString(data, start + offsetElementName, elementName);
            }
        }
        if (attributeName == null) {
            data[start + 1] |= 0x10;
        } else {
            writeVarInt(data, start + offsetlengthAttributeName, lengthAttributeName);
            if (bigAttributeName) {
                long ownerId = owner.getPageId();
                long stringId = storeString(session, ownerId, attributeName);
                data = page.getWritableData();
                writeReferenceId(data, start + offsetAttributeName, stringId);
            } else {
                Page.writeString(data, start + offsetAttributeName, attributeName);
            }
        }
        if (elementUri == null) {
            data[start + 1] |= 8;
        } else {
            writeVarInt(data, start + offsetlengthElementURI, lengthElementURI);
            if (bigElementURI) {
                long ownerId = owner.getPageId();
                long stringId = storeString(session, ownerId, elementUri);
                data = page.getWritableData();
                writeReferenceId(data, start + offsetElementURI, stringId);
            } else {
                Page.writeString(data, start + offsetElementURI, elementUri);
            }
        }
        if (attributeUri == null) {
            data[start + 1] |= 4;
        } else {
            writeVarInt(data, start + offsetlengthAttributeURI, lengthAttributeURI);
            if (bigAttributeURI) {
                long ownerId = owner.getPageId();
                long stringId = storeString(session, ownerId, attributeUri);
                data = page.getWritableData();
                writeReferenceId(data, start + offsetAttributeURI, stringId);
            } else {
                Page.writeString(data, start + offsetAttributeURI, attributeUri);
            }
        }
        if (serializedConfiguration == null) {
            data[start + 1] |= 1;
        } else {
            writeVarInt(data, start + offsetlengthSerializedConfiguration, lengthSerializedConfiguration);
            if (bigSerializedConfiguration) {
                long ownerId = owner.getPageId();
                long stringId = storeString(session, ownerId, serializedConfiguration);
                data = page.getWritableData();
                writeReferenceId(data, start + offsetSerializedConfiguration, stringId);
            } else {
                Page.writeString(data, start + offsetSerializedConfiguration, serializedConfiguration);
            }
        }
        // The analyzer class name skips writeVarInt because it has no prefix. Readers find its
        // size as end minus its offset.
        if (analyzerClassName == null) {
            data[start + 1] |= 2;
        } else if (bigAnalyzerClassName) {
            long ownerId = owner.getPageId();
            long stringId = storeString(session, ownerId, analyzerClassName);
            data = page.getWritableData();
            writeReferenceId(data, start + offsetAnalyzerClassName, stringId);
        } else {
            Page.writeString(data, start + offsetAnalyzerClassName, analyzerClassName);
        }
        // The returned object is a fresh view over the new slot. All further access goes through
        // the read and write methods below, which re-resolve the slot each time.
        return new FullTextIndex(page, slot);
    }

    @Override
    public AbstractNode getOwnerNode() {
        // Loads the page named by the owner id and returns the node in slot 0 of that page. Slot 0
        // is taken as the owner node's position.
        long id = getOwnerId();
        Page page = getPageSession().getPage(id);
        return AbstractNode.getNodeAt(page, 0);
    }

    /**
     * Returns null when the name bit is set. Otherwise it reads the length varint right after the
     * header, and returns either the external string looked up by id or the inline bytes decoded
     * between the prefix end and the length.
     */
    public String readName() {
        // flushSession runs before any bytes are read, so pending session work is applied and the
        // read sees the current record.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        // This yields the record's first byte. Every field offset below is measured from this
        // start.
        int start = Page.readShort(data, offset);
        // The slot table keeps the record end two bytes before the start entry, so end - start is
        // the record length.
        int end = Page.readShort(data, offset - 2);
        // A record whose end is not past its start cannot hold even the header. It is reported as
        // an error that carries the class name, page id and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // A signed first byte of -127 or -128 marks a moved record. Under -128, a varlong after
        // the marker holds the target oid relative to this one. Under -127, getForwardOid supplies
        // the target. In both cases the page, slot, start and end are re-read at the target, so
        // everything below works on the real record bytes.
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        // An absent name has no bytes at all, so the method returns before touching the length
        // prefix.
        if ((data[start + 1] & 0x40) != 0)
            return null;
        int pos = start;
        // Skips the three header bytes. The name is the first field, so no other field needs to be
        // stepped over.
        pos += 3;
        assert pos < end;
        int stringLength = readVarInt(data, pos);
        pos += varIntSize(stringLength);
        int stringEnd = pos + stringLength;
        assert pos <= end;
        assert stringEnd <= end;
        // A zero first byte with a nonzero length marks an 8-byte id rather than inline text. The
        // string is then fetched through readString from the page session; otherwise the inline
        // bytes are decoded directly.
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else
            return Page.readString(data, pos, stringEnd);
    }

    @Override
    public String getName() {
        // Locks the page before the field is read. setName, by contrast, unlocks before writing.
        lockPage();
        return readName();
    }

    /**
     * Rewrites the name in place. It finds the field, records the old field size (prefix plus
     * payload) and any external id, then resizes the record by the difference and writes the new
     * prefix and payload. For example, when both prefixes take one byte, replacing an 11-byte
     * inline name with a 3-byte one gives oldLength 12 and new len 4, so removeBytes drops 8 bytes
     * at the field start.
     */
    public void writeName(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        // The same empty-slot check as the readers is repeated here, because writing into an empty
        // range would corrupt the slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // The same forward resolution as the readers, using writable data, so that edits land on
        // the target record and not on the marker.
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // When the name was absent, the bit is cleared here and oldLength stays 0. The full new
        // size is inserted below, and valuePos is still 0, which triggers the position lookup in
        // the non-null branch.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            {
                int pos = start;
                pos += 3;
                valuePos = pos;
            }
            assert valuePos < end;
            // stringLength is the number kept in the record, which is 8 for an external string.
            // oldLength therefore counts the id bytes, not the original text size.
            int stringLength = readVarInt(data, valuePos);
            int lengthSize = varIntSize(stringLength);
            {
                int stringStart = valuePos + lengthSize;
                oldLength = lengthSize + stringLength;
                assert stringLength >= 0;
                assert stringStart <= end;
                // Keeps the old external id. The branches below then either reuse that storage
                // through updateString or free it when the new value fits inline.
                if (data[stringStart] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;
                    wasBigString = readReferenceId(data, stringStart);
                }
            }
        }
        // A null value sets the absent bit and removes the whole old field, prefix and payload.
        // Any external chain the old value used is then released.
        if (value == null) {
            data[start + 1] |= 0x40;
            if (oldLength != 0) {
                removeBytes(data, slot, valuePos, oldLength);
            }
            if (wasBigString != 0) {
                freeStringChain(getPageSession(), getOwnerId(), wasBigString);
            }
        } else {
            // valuePos is 0 only when the field was absent. The name always sits right after the
            // header, so its position is start + 3.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // Uses the same one-ninth-of-a-page limit as create. A value over the limit is kept as
            // an 8-byte id, so the record grows by at most the prefix plus 8 bytes.
            if (len > getPageSize() / 9) {
                bigString = true;
                len = 8;
            }
            int stringLength = len;
            int lengthSize = varIntSize(stringLength);
            len += lengthSize;
            // Only the difference between the new and old sizes is removed or inserted. Bytes that
            // stay in place are simply overwritten by the writes below.
            if (len < oldLength) {
                removeBytes(data, slot, valuePos, oldLength - len);
            } else if (len > oldLength) {
                // insertBytes returns true when growing the record moved it. The field offset is
                // then saved relative to the old start, the slot is resolved again (including any
                // new forward marker), and the field offset is rebuilt from the new start.
                if (insertBytes(data, slot, valuePos, len - oldLength)) {
                    int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                        slotPage = loadPage(refOid);
                        data = slotPage.getWritableData();
                        slot = toSlot(refOid);
                        assert slot < Page.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readShort(data, offset);
                        end = Page.readShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // The prefix is written first. valuePos then moves past it, so the payload or id lands
            // directly after its length.
            writeVarInt(data, valuePos, stringLength);
            valuePos += lengthSize;
            if (bigString) {
                // An existing external string is overwritten through updateString with the same
                // id, so the 8 id bytes already in the record stay valid and are not rewritten.
                if (wasBigString != 0) {
                    updateString(getPageSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeString(getPageSession(), getOwnerId(), value);
                    // The writable buffer is fetched again after storeString, as in create, before
                    // the new id is written at valuePos.
                    writeReferenceId(slotPage.getWritableData(), valuePos, stringId);
                }
            } else {
                // Going from an external value to an inline one frees the old chain first. The
                // buffer is then fetched again, because the inline bytes must go into the page's
                // current writable array.
                if (wasBigString != 0) {
                    freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                    data = slotPage.getWritableData();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    @Override
    public void setName(String value) {
        // Unlocks the page and then writes. Callers that need the write covered by a lock must
        // arrange that themselves.
        unlockPage();
        writeName(value);
    }

    /**
     * The same write as setName but with no unlockPage call. deserializeValue uses it to fill a
     * freshly allocated record.
     */
    private void restoreName(String value) {
        writeName(value);
    }

    /**
     * Description follows the name. When the name is present, the walk skips it as prefix size
     * plus stored length. For example, an inline name of 3 bytes with a one-byte prefix moves pos
     * from start + 3 to start + 7.
     */
    private String readDescription() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        // Bit 0x80 marks the description absent. Since create always sets it, this returns null
        // until setDescription stores a value.
        if ((data[start + 1] & 0x80) != 0)
            return null;
        int pos = start;
        pos += 3;
        // varIntLengthAt gives the prefix size and readVarInt the stored length, so their sum is
        // the whole name field. For an external name that sum is the prefix plus 8.
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        assert pos < end;
        int stringLength = readVarInt(data, pos);
        pos += varIntSize(stringLength);
        int stringEnd = pos + stringLength;
        assert pos <= end;
        assert stringEnd <= end;
        // The same zero-first-byte test as readName picks between an external id and inline text.
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else
            return Page.readString(data, pos, stringEnd);
    }

    @Override
    public String getDescription() {
        // Locks the page and then reads, in the same order as the other public getters.
        lockPage();
        return readDescription();
    }

    /**
     * Rewrites the description with the same resize steps as writeName. The field starts after the
     * name, so its position depends on the name's current size and must be recomputed on each call
     * rather than cached.
     */
    private void writeDescription(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // Clearing the description bit comes before anything else, because oldLength 0 and
        // valuePos 0 then steer the non-null branch to insert the whole field at a freshly
        // computed position.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            assert valuePos < end;
            int stringLength = readVarInt(data, valuePos);
            int lengthSize = varIntSize(stringLength);
            {
                int stringStart = valuePos + lengthSize;
                oldLength = lengthSize + stringLength;
                assert stringLength >= 0;
                assert stringStart <= end;
                // A present description whose payload begins with a zero byte and is longer than 0
                // is taken as an 8-byte external id.
                if (data[stringStart] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;
                    wasBigString = readReferenceId(data, stringStart);
                }
            }
        }
        // A null value removes the whole field, sets the bit back, and frees the external chain if
        // there was one.
        if (value == null) {
            data[start + 1] |= 0x80;
            if (oldLength != 0) {
                removeBytes(data, slot, valuePos, oldLength);
            }
            if (wasBigString != 0) {
                freeStringChain(getPageSession(), getOwnerId(), wasBigString);
            }
        } else {
            // The position is recomputed past the name here. In this branch the description bit
            // has already been cleared, but no bytes exist for the field yet.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 9) {
                bigString = true;
                len = 8;
            }
            int stringLength = len;
            int lengthSize = varIntSize(stringLength);
            len += lengthSize;
            // A new value whose field size matches the old one needs no resize. The prefix and
            // payload are just rewritten over the old bytes.
            if (len < oldLength) {
                removeBytes(data, slot, valuePos, oldLength - len);
            } else if (len > oldLength) {
                if (insertBytes(data, slot, valuePos, len - oldLength)) {
                    int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                        slotPage = loadPage(refOid);
                        data = slotPage.getWritableData();
                        slot = toSlot(refOid);
                        assert slot < Page.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readShort(data, offset);
                        end = Page.readShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(data, valuePos, stringLength);
            valuePos += lengthSize;
            // The external-versus-inline choice follows the new value's size, and the old id
            // decides whether storage is reused or freed.
            if (bigString) {
                if (wasBigString != 0) {
                    updateString(getPageSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeString(getPageSession(), getOwnerId(), value);
                    writeReferenceId(slotPage.getWritableData(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                    data = slotPage.getWritableData();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    @Override
    public void setDescription(String value) {
        // Unlocks the page and then writes, following the pattern of the other public setters.
        unlockPage();
        writeDescription(value);
    }

    /**
     * No lock call. This method is only reached from deserializeValue.
     */
    private void restoreDescription(String value) {
        writeDescription(value);
    }

    /**
     * Reads the first reference without locking the target page beyond lock type 0.
     */
    private KeyCodec readReference() {
        return readReferenceLocked(0);
    }

    /**
     * Skips the name and description when present and then reads the first reference as a varlong.
     * A value of 0 means null. Otherwise the decoded difference is added to this record's oid to
     * get the target oid. The target page is locked with lockType before a KeyCodec is built over
     * that page and slot.
     */
    private KeyCodec readReferenceLocked(int lockType) {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        // Each present string is skipped as its prefix plus stored length, in record order. An
        // absent field takes no bytes, so its bit alone decides whether to skip.
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        assert pos < end;
        long ref = readVarLong(data, pos);
        // A stored 0 can only mean null, because writeReference never encodes a zero difference.
        if (ref == 0)
            return null;
        else {
            long diff = zigzagDecode(ref);
            // The reference is relative. For example, a stored difference of -3 on a record whose
            // oid is 1003 points at oid 1000.
            long id = getOid() + diff;
            Page idPage = loadPage(id);
            int idSlot = toSlot(id);
            // Locks the target page with the caller's lock type. getReferenceForWrite passes 2 and
            // readReference passes 0.
            idPage.lock(lockType);
            return KeyCodec.createIndex(idPage, idSlot);
        }
    }

    @Override
    public KeyCodec getReference() {
        // Locks this record's page before following the reference.
        lockPage();
        return readReference();
    }

    /**
     * Reads the reference without calling lockPage first. collectReachable uses this path.
     */
    private KeyCodec peekReference() {
        return readReference();
    }

    @Override
    public KeyCodec getReferenceForWrite() {
        // Skips lockPage on this record's page and instead locks the target page with type 2.
        return readReferenceLocked(2);
    }

    /**
     * Stores the first reference as the zigzag-encoded difference between the target oid and this
     * oid, with 0 meaning null. The field is resized when the new varlong is longer or shorter
     * than the old one. For example, a target at oid 1000 from oid 1003 gives a difference of -3.
     */
    private void writeReference(KeyCodec value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 3;
            if ((data[start + 1] & 0x40) == 0)
                pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
            // The reference field sits after the optional name and description, so both bits
            // decide how far to skip.
            if ((data[start + 1] & 0x80) == 0)
                pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
            valuePos = pos;
        }
        assert valuePos < end;
        // References have no absent bit and are always present, so the old size is read straight
        // from the varlong at this position.
        oldLength = varLongLengthAt(data, valuePos);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getOid() - getOid();
            // A zero difference would encode as 0 and read back as null, so pointing at this
            // record itself cannot be stored.
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldLength) {
            removeBytes(data, slot, valuePos, oldLength - len);
        } else if (len > oldLength) {
            // Growing a varlong by even one byte can move the record. The slot is then resolved
            // again and the field offset rebuilt from the new start, as in the string writers.
            if (insertBytes(data, slot, valuePos, len - oldLength)) {
                int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                    slotPage = loadPage(refOid);
                    data = slotPage.getWritableData();
                    slot = toSlot(refOid);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        // Writes the encoded value after the resize, so it exactly fills the bytes now reserved.
        writeVarLong(data, valuePos, encoded);
    }

    @Override
    public void setReference(KeyCodec value) {
        // Unlocks this record's page and then writes the reference.
        unlockPage();
        writeReference(value);
    }

    /**
     * Reads the second reference, which sits after the first one. A zero gives null; otherwise the
     * node is looked up at the target oid's page and slot. Unlike readReferenceLocked, no lock is
     * placed on the target page.
     */
    private AbstractNode readParentNode() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // The first reference is stepped over by its varlong size whatever its value, because it
        // has no absent bit.
        pos += varLongLengthAt(data, pos);
        assert pos < end;
        long ref = readVarLong(data, pos);
        if (ref == 0)
            return null;
        else {
            long diff = zigzagDecode(ref);
            long id = getOid() + diff;
            Page idPage = loadPage(id);
            int idSlot = toSlot(id);
            // getNodeAt builds the node object at the target slot. The target page is only loaded,
            // not locked.
            return AbstractNode.getNodeAt(idPage, idSlot);
        }
    }

    @Override
    public AbstractNode getParentNode() {
        // Locks this record's page and then reads the parent reference.
        lockPage();
        return readParentNode();
    }

    /**
     * Reads the parent without calling lockPage. collectReachable uses this path.
     */
    private AbstractNode peekParentNode() {
        return readParentNode();
    }

    /**
     * Stores the second reference with the same relative encoding as writeReference. Its position
     * is after both optional strings and the first reference.
     */
    private void writeParentNode(AbstractNode value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 3;
            if ((data[start + 1] & 0x40) == 0)
                pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
            if ((data[start + 1] & 0x80) == 0)
                pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
            // The first reference's current size is skipped, so a first reference that grew
            // earlier moves this field along with it.
            pos += varLongLengthAt(data, pos);
            valuePos = pos;
        }
        assert valuePos < end;
        oldLength = varLongLengthAt(data, valuePos);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getOid() - getOid();
            // As with the first reference, a zero difference is ruled out because 0 is reserved
            // for null.
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldLength) {
            removeBytes(data, slot, valuePos, oldLength - len);
        } else if (len > oldLength) {
            if (insertBytes(data, slot, valuePos, len - oldLength)) {
                int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                    slotPage = loadPage(refOid);
                    data = slotPage.getWritableData();
                    slot = toSlot(refOid);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, encoded);
    }

    @Override
    public void setParentNode(AbstractNode value) {
        // Unlocks this record's page and then writes the parent reference.
        unlockPage();
        writeParentNode(value);
    }

    /**
     * Skips the optional name and description and both references, then decodes the options
     * varint. Options have no absent bit, so a value is always returned.
     */
    private int readOptions() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // Two varlong steps, one for each reference, bring pos to the options field.
        pos += varLongLengthAt(data, pos);
        pos += varLongLengthAt(data, pos);
        assert pos < end;
        return readVarInt(data, pos);
    }

    @Override
    public int getOptions() {
        // Locks the page before reading. There is no matching public setter for options in this
        // class.
        lockPage();
        return readOptions();
    }

    /**
     * Rewrites the options varint and resizes the record when the new value encodes to a different
     * number of bytes. writeOptions is private and only restoreOptions calls it.
     */
    private void writeOptions(int value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 3;
            if ((data[start + 1] & 0x40) == 0)
                pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
            if ((data[start + 1] & 0x80) == 0)
                pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
            pos += varLongLengthAt(data, pos);
            pos += varLongLengthAt(data, pos);
            valuePos = pos;
        }
        assert valuePos < end;
        // The old size comes from the varint actually stored, so a value that needed two bytes
        // shrinks correctly to one.
        oldLength = varIntLengthAt(data, valuePos);
        int len = varIntSize(value);
        if (len < oldLength) {
            removeBytes(data, slot, valuePos, oldLength - len);
        } else if (len > oldLength) {
            if (insertBytes(data, slot, valuePos, len - oldLength)) {
                int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                    slotPage = loadPage(refOid);
                    data = slotPage.getWritableData();
                    slot = toSlot(refOid);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        writeVarInt(data, valuePos, value);
    }

    /**
     * Used by deserializeValue to fill the options field after allocation.
     */
    private void restoreOptions(int value) {
        writeOptions(value);
    }

    /**
     * Reads the element name, which sits after the options. For example, with an inline 3-byte
     * name with a one-byte prefix, no description, and one-byte references and options, the prefix
     * is found at start + 3 + 4 + 1 + 1 + 1 = start + 10.
     */
    private String readElementName() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x20) != 0)
            return null;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        pos += varLongLengthAt(data, pos);
        pos += varLongLengthAt(data, pos);
        // The options field is skipped as just its varint size, since it has no separate length
        // prefix.
        pos += varIntLengthAt(data, pos);
        assert pos < end;
        int stringLength = readVarInt(data, pos);
        pos += varIntSize(stringLength);
        int stringEnd = pos + stringLength;
        assert pos <= end;
        assert stringEnd <= end;
        // The same external-id test as the other string readers.
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else
            return Page.readString(data, pos, stringEnd);
    }

    @Override
    public String getElementName() {
        // Locks the page and then reads the element name.
        lockPage();
        return readElementName();
    }

    /**
     * Rewrites the element name with the same steps as writeName, locating it after the options. A
     * null value removes the field's bytes and sets bit 0x20.
     */
    private void writeElementName(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // Clearing bit 0x20 first marks the field as present with no bytes yet. The non-null
        // branch below then computes its position and inserts the whole new size.
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                valuePos = pos;
            }
            assert valuePos < end;
            int stringLength = readVarInt(data, valuePos);
            int lengthSize = varIntSize(stringLength);
            {
                int stringStart = valuePos + lengthSize;
                oldLength = lengthSize + stringLength;
                assert stringLength >= 0;
                assert stringStart <= end;
                // A zero first byte with a nonzero length means the old value was kept as an
                // 8-byte id.
                if (data[stringStart] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;
                    wasBigString = readReferenceId(data, stringStart);
                }
            }
        }
        if (value == null) {
            data[start + 1] |= 0x20;
            if (oldLength != 0) {
                removeBytes(data, slot, valuePos, oldLength);
            }
        } else {
            // The position is computed by the same walk as readElementName, because the field had
            // no bytes to measure.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 9) {
                bigString = true;
                len = 8;
            }
            int stringLength = len;
            int lengthSize = varIntSize(stringLength);
            len += lengthSize;
            if (len < oldLength) {
                removeBytes(data, slot, valuePos, oldLength - len);
            } else if (len > oldLength) {
                // After a move, the saved offset relative to the old start keeps valuePos pointing
                // at this field in the relocated record.
                if (insertBytes(data, slot, valuePos, len - oldLength)) {
                    int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                        slotPage = loadPage(refOid);
                        data = slotPage.getWritableData();
                        slot = toSlot(refOid);
                        assert slot < Page.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readShort(data, offset);
                        end = Page.readShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(data, valuePos, stringLength);
            valuePos += lengthSize;
            // A long value reuses the old external storage when there was one; otherwise new
            // storage is created and its id written.
            if (bigString) {
                if (wasBigString != 0) {
                    updateString(getPageSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeString(getPageSession(), getOwnerId(), value);
                    writeReferenceId(slotPage.getWritableData(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                    data = slotPage.getWritableData();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Fills the element name during deserializeValue without touching page locks.
     */
    private void restoreElementName(String value) {
        writeElementName(value);
    }

    /**
     * Reads the attribute name, which comes after the element name. The walk therefore also skips
     * the element name as prefix plus stored length whenever bit 0x20 is clear.
     */
    private String readAttributeName() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        // Bit 0x10 marks the attribute name absent.
        if ((data[start + 1] & 0x10) != 0)
            return null;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        pos += varLongLengthAt(data, pos);
        pos += varLongLengthAt(data, pos);
        pos += varIntLengthAt(data, pos);
        // Only a present element name takes bytes. When bit 0x20 is set, pos already sits on the
        // attribute name's prefix.
        if ((data[start + 1] & 0x20) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        assert pos < end;
        int stringLength = readVarInt(data, pos);
        pos += varIntSize(stringLength);
        int stringEnd = pos + stringLength;
        assert pos <= end;
        assert stringEnd <= end;
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else
            return Page.readString(data, pos, stringEnd);
    }

    @Override
    public String getAttributeName() {
        // Locks the page and then reads the attribute name.
        lockPage();
        return readAttributeName();
    }

    /**
     * Rewrites the attribute name using the walk from readAttributeName and the resize steps from
     * writeName. A null value removes the field and sets bit 0x10.
     */
    private void writeAttributeName(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // Clearing bit 0x10 first leaves oldLength 0 and valuePos 0, so the whole new field is
        // inserted at a freshly computed position.
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            assert valuePos < end;
            int stringLength = readVarInt(data, valuePos);
            int lengthSize = varIntSize(stringLength);
            {
                int stringStart = valuePos + lengthSize;
                oldLength = lengthSize + stringLength;
                assert stringLength >= 0;
                assert stringStart <= end;
                // Records the old external id so that it can be updated in place or freed below.
                if (data[stringStart] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;
                    wasBigString = readReferenceId(data, stringStart);
                }
            }
        }
        if (value == null) {
            data[start + 1] |= 0x10;
            if (oldLength != 0) {
                removeBytes(data, slot, valuePos, oldLength);
            }
        } else {
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 9) {
                bigString = true;
                len = 8;
            }
            int stringLength = len;
            int lengthSize = varIntSize(stringLength);
            len += lengthSize;
            // Shrinking removes only the surplus bytes at the field start. The prefix and payload
            // written below then cover the remaining bytes exactly.
            if (len < oldLength) {
                removeBytes(data, slot, valuePos, oldLength - len);
            } else if (len > oldLength) {
                if (insertBytes(data, slot, valuePos, len - oldLength)) {
                    int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                        slotPage = loadPage(refOid);
                        data = slotPage.getWritableData();
                        slot = toSlot(refOid);
                        assert slot < Page.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readShort(data, offset);
                        end = Page.readShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(data, valuePos, stringLength);
            valuePos += lengthSize;
            // The same external-or-inline choice as the other string writers, decided by the new
            // value's encoded size.
            if (bigString) {
                if (wasBigString != 0) {
                    updateString(getPageSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeString(getPageSession(), getOwnerId(), value);
                    writeReferenceId(slotPage.getWritableData(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                    data = slotPage.getWritableData();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Fills the attribute name during deserializeValue.
     */
    private void restoreAttributeName(String value) {
        writeAttributeName(value);
    }

    /**
     * Reads the element URI. It skips every earlier field: the optional name and description, both
     * references, the options, and the optional element and attribute names.
     */
    private String readElementURI() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        // Bit 8 marks the element URI absent.
        if ((data[start + 1] & 8) != 0)
            return null;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        pos += varLongLengthAt(data, pos);
        pos += varLongLengthAt(data, pos);
        pos += varIntLengthAt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // The attribute name is the last field before the element URI. It is skipped only when bit
        // 0x10 is clear.
        if ((data[start + 1] & 0x10) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        assert pos < end;
        int stringLength = readVarInt(data, pos);
        pos += varIntSize(stringLength);
        int stringEnd = pos + stringLength;
        assert pos <= end;
        assert stringEnd <= end;
        // The same external-id test as the other string readers.
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else
            return Page.readString(data, pos, stringEnd);
    }

    @Override
    public String getElementURI() {
        // Locks the page and then reads the element URI.
        lockPage();
        return readElementURI();
    }

    /**
     * Rewrites the element URI with the shared resize steps. A null value removes the field and
     * sets bit 8.
     */
    private void writeElementURI(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // Clearing bit 8 first lets the non-null branch insert the whole new field.
        if ((data[start + 1] & 8) != 0) {
            data[start + 1] &= ~8;
        } else {
            {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x10) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            assert valuePos < end;
            int stringLength = readVarInt(data, valuePos);
            int lengthSize = varIntSize(stringLength);
            {
                int stringStart = valuePos + lengthSize;
                oldLength = lengthSize + stringLength;
                assert stringLength >= 0;
                assert stringStart <= end;
                if (data[stringStart] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;
                    wasBigString = readReferenceId(data, stringStart);
                }
            }
        }
        if (value == null) {
            data[start + 1] |= 8;
            if (oldLength != 0) {
                removeBytes(data, slot, valuePos, oldLength);
            }
        } else {
            // The field had no bytes, so its position is found by walking the earlier fields.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x10) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 9) {
                bigString = true;
                len = 8;
            }
            int stringLength = len;
            int lengthSize = varIntSize(stringLength);
            len += lengthSize;
            if (len < oldLength) {
                removeBytes(data, slot, valuePos, oldLength - len);
            } else if (len > oldLength) {
                // If insertion moves the record, the slot is resolved again before any byte is
                // written.
                if (insertBytes(data, slot, valuePos, len - oldLength)) {
                    int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                        slotPage = loadPage(refOid);
                        data = slotPage.getWritableData();
                        slot = toSlot(refOid);
                        assert slot < Page.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readShort(data, offset);
                        end = Page.readShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(data, valuePos, stringLength);
            valuePos += lengthSize;
            // Long values go to external storage, reusing the old id when one exists.
            if (bigString) {
                if (wasBigString != 0) {
                    updateString(getPageSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeString(getPageSession(), getOwnerId(), value);
                    writeReferenceId(slotPage.getWritableData(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                    data = slotPage.getWritableData();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Fills the element URI during deserializeValue.
     */
    private void restoreElementURI(String value) {
        writeElementURI(value);
    }

    /**
     * Reads the attribute URI, the fourth optional string after the options. Every earlier present
     * field has to be skipped, so a change in any of them shifts this field's position.
     */
    private String readAttributeURI() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        // Bit 4 marks the attribute URI absent.
        if ((data[start + 1] & 4) != 0)
            return null;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        pos += varLongLengthAt(data, pos);
        pos += varLongLengthAt(data, pos);
        pos += varIntLengthAt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x10) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // The element URI is skipped only when present, that is when bit 8 is clear.
        if ((data[start + 1] & 8) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        assert pos < end;
        int stringLength = readVarInt(data, pos);
        pos += varIntSize(stringLength);
        int stringEnd = pos + stringLength;
        assert pos <= end;
        assert stringEnd <= end;
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else
            return Page.readString(data, pos, stringEnd);
    }

    @Override
    public String getAttributeURI() {
        // Locks the page and then reads the attribute URI.
        lockPage();
        return readAttributeURI();
    }

    /**
     * Rewrites the attribute URI with the shared resize steps. A null value removes the field and
     * sets bit 4.
     */
    private void writeAttributeURI(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // Clearing bit 4 first lets the non-null branch insert the whole new field.
        if ((data[start + 1] & 4) != 0) {
            data[start + 1] &= ~4;
        } else {
            {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x10) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 8) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            assert valuePos < end;
            int stringLength = readVarInt(data, valuePos);
            int lengthSize = varIntSize(stringLength);
            {
                int stringStart = valuePos + lengthSize;
                oldLength = lengthSize + stringLength;
                assert stringLength >= 0;
                assert stringStart <= end;
                // Records the old external id so that it can be updated in place or freed.
                if (data[stringStart] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;
                    wasBigString = readReferenceId(data, stringStart);
                }
            }
        }
        if (value == null) {
            data[start + 1] |= 4;
            if (oldLength != 0) {
                removeBytes(data, slot, valuePos, oldLength);
            }
        } else {
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x10) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 8) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 9) {
                bigString = true;
                len = 8;
            }
            int stringLength = len;
            int lengthSize = varIntSize(stringLength);
            len += lengthSize;
            if (len < oldLength) {
                removeBytes(data, slot, valuePos, oldLength - len);
            } else if (len > oldLength) {
                // A move during insertion is handled by re-resolving the slot and keeping the
                // field's offset relative to the start.
                if (insertBytes(data, slot, valuePos, len - oldLength)) {
                    int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                        slotPage = loadPage(refOid);
                        data = slotPage.getWritableData();
                        slot = toSlot(refOid);
                        assert slot < Page.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readShort(data, offset);
                        end = Page.readShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(data, valuePos, stringLength);
            valuePos += lengthSize;
            // Long values go to external storage, reusing the old id when one exists.
            if (bigString) {
                if (wasBigString != 0) {
                    updateString(getPageSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeString(getPageSession(), getOwnerId(), value);
                    writeReferenceId(slotPage.getWritableData(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                    data = slotPage.getWritableData();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Fills the attribute URI during deserializeValue.
     */
    private void restoreAttributeURI(String value) {
        writeAttributeURI(value);
    }

    /**
     * Reads the serialized configuration, the last length-prefixed field. It skips all earlier
     * present fields, including the attribute URI when bit 4 is clear.
     */
    private String readSerializedConfiguration() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        // Bit 1 marks the serialized configuration absent.
        if ((data[start + 1] & 1) != 0)
            return null;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        pos += varLongLengthAt(data, pos);
        pos += varLongLengthAt(data, pos);
        pos += varIntLengthAt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x10) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 8) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // The attribute URI is the field right before this one.
        if ((data[start + 1] & 4) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        assert pos < end;
        int stringLength = readVarInt(data, pos);
        pos += varIntSize(stringLength);
        int stringEnd = pos + stringLength;
        assert pos <= end;
        assert stringEnd <= end;
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else
            return Page.readString(data, pos, stringEnd);
    }

    @Override
    public String getSerializedConfiguration() {
        // Locks the page and then reads the serialized configuration.
        lockPage();
        return readSerializedConfiguration();
    }

    /**
     * Rewrites the serialized configuration with the shared resize steps. A null value removes the
     * field and sets bit 1.
     */
    private void writeSerializedConfiguration(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // Clearing bit 1 first lets the non-null branch insert the whole new field.
        if ((data[start + 1] & 1) != 0) {
            data[start + 1] &= ~1;
        } else {
            {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x10) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 8) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 4) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            assert valuePos < end;
            int stringLength = readVarInt(data, valuePos);
            int lengthSize = varIntSize(stringLength);
            {
                int stringStart = valuePos + lengthSize;
                oldLength = lengthSize + stringLength;
                assert stringLength >= 0;
                assert stringStart <= end;
                if (data[stringStart] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;
                    wasBigString = readReferenceId(data, stringStart);
                }
            }
        }
        if (value == null) {
            data[start + 1] |= 1;
            if (oldLength != 0) {
                removeBytes(data, slot, valuePos, oldLength);
            }
        } else {
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x10) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 8) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 4) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            // A configuration string over one ninth of the page is kept externally, with an 8-byte
            // id in the record.
            if (len > getPageSize() / 9) {
                bigString = true;
                len = 8;
            }
            int stringLength = len;
            int lengthSize = varIntSize(stringLength);
            len += lengthSize;
            if (len < oldLength) {
                removeBytes(data, slot, valuePos, oldLength - len);
            } else if (len > oldLength) {
                if (insertBytes(data, slot, valuePos, len - oldLength)) {
                    int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                        slotPage = loadPage(refOid);
                        data = slotPage.getWritableData();
                        slot = toSlot(refOid);
                        assert slot < Page.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readShort(data, offset);
                        end = Page.readShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(data, valuePos, stringLength);
            valuePos += lengthSize;
            // Reuses the old external storage when there was one; otherwise new storage is
            // created.
            if (bigString) {
                if (wasBigString != 0) {
                    updateString(getPageSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeString(getPageSession(), getOwnerId(), value);
                    writeReferenceId(slotPage.getWritableData(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                    data = slotPage.getWritableData();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Fills the serialized configuration during deserializeValue.
     */
    private void restoreSerializedConfiguration(String value) {
        writeSerializedConfiguration(value);
    }

    /**
     * Reads the analyzer class name, which follows every other field. Its walk skips each present
     * length-prefixed string and the fixed numeric fields.
     */
    private String readAnalyzerClassName() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        // Bit 2 marks the analyzer class name absent.
        if ((data[start + 1] & 2) != 0)
            return null;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        pos += varLongLengthAt(data, pos);
        pos += varLongLengthAt(data, pos);
        pos += varIntLengthAt(data, pos);
        if ((data[start + 1] & 0x20) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x10) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 8) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 4) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // Skipping the serialized configuration leaves pos on the first byte of the analyzer class
        // name.
        if ((data[start + 1] & 1) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // the last field has no length prefix and runs to the end of the record
        int stringEnd = end;
        assert pos <= end;
        assert stringEnd <= end;
        // An 8-byte remainder starting with zero is read as an external id; anything else is
        // decoded as inline text up to end.
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else
            return Page.readString(data, pos, stringEnd);
    }

    @Override
    public String getAnalyzerClassName() {
        // Locks the page and then reads the analyzer class name.
        lockPage();
        return readAnalyzerClassName();
    }

    /**
     * Rewrites the analyzer class name. Because it has no prefix, both the old and the new field
     * sizes are just the payload size.
     */
    private void writeAnalyzerClassName(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getWritableData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldLength = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // Clearing bit 2 first lets the non-null branch insert the whole new payload.
        if ((data[start + 1] & 2) != 0) {
            data[start + 1] &= ~2;
        } else {
            {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x10) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 8) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 4) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 1) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            // Without a prefix, the old size is everything from the field start to the record end.
            // For example, an inline 12-byte value starting 12 bytes before end gives oldLength
            // 12.
            int stringLength = end - valuePos;
            {
                int stringStart = valuePos;
                oldLength = stringLength;
                assert stringLength >= 0;
                assert stringStart <= end;
                // A zero first byte with a nonzero remainder marks the old value as an 8-byte
                // external id.
                if (data[stringStart] == 0 && stringLength > 0) {
                    assert stringLength == 8 : stringLength;
                    wasBigString = readReferenceId(data, stringStart);
                }
            }
        }
        if (value == null) {
            data[start + 1] |= 2;
            if (oldLength != 0) {
                removeBytes(data, slot, valuePos, oldLength);
            }
        } else {
            // The field had no bytes, so its position is the end of the serialized configuration,
            // found by walking the earlier fields.
            if (valuePos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & 0x40) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x80) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                pos += varLongLengthAt(data, pos);
                pos += varLongLengthAt(data, pos);
                pos += varIntLengthAt(data, pos);
                if ((data[start + 1] & 0x20) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 0x10) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 8) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 4) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                if ((data[start + 1] & 1) == 0)
                    pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
                valuePos = pos;
            }
            int len = Page.encodedLength(value);
            boolean bigString = false;
            if (len > getPageSize() / 9) {
                bigString = true;
                len = 8;
            }
            // len holds only the payload size (8 for an external value) because no prefix is
            // written for this field.
            if (len < oldLength) {
                removeBytes(data, slot, valuePos, oldLength - len);
            } else if (len > oldLength) {
                if (insertBytes(data, slot, valuePos, len - oldLength)) {
                    int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                        slotPage = loadPage(refOid);
                        data = slotPage.getWritableData();
                        slot = toSlot(refOid);
                        assert slot < Page.readShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readShort(data, offset);
                        end = Page.readShort(data, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            // No writeVarInt precedes this step. The payload or id starts right at valuePos, as
            // readAnalyzerClassName expects.
            if (bigString) {
                if (wasBigString != 0) {
                    updateString(getPageSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = storeString(getPageSession(), getOwnerId(), value);
                    writeReferenceId(slotPage.getWritableData(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                    data = slotPage.getWritableData();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Fills the analyzer class name during deserializeValue.
     */
    private void restoreAnalyzerClassName(String value) {
        writeAnalyzerClassName(value);
    }

    /**
     * Walks every string field in record order and releases the external chain of each one stored
     * by id. The record bytes themselves are left unchanged. Numeric fields are only stepped over,
     * and the records the two references point at are not touched.
     */
    @Override
    public void beforeFree() {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 3;
        // Each string is first checked for an external id and only then skipped. The prefix
        // position is still needed to find the payload, so the check has to come before the skip.
        if ((data[start + 1] & 0x40) == 0) {
            int stringStart = pos;
            assert pos < end;
            int stringLength = readVarInt(data, pos);
            stringStart += varIntSize(stringLength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringLength > 0) {
                assert stringLength == 8 : stringLength;
                long stringId = readReferenceId(data, stringStart);
                freeStringChain(getPageSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x40) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x80) == 0) {
            int stringStart = pos;
            assert pos < end;
            int stringLength = readVarInt(data, pos);
            stringStart += varIntSize(stringLength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringLength > 0) {
                assert stringLength == 8 : stringLength;
                long stringId = readReferenceId(data, stringStart);
                freeStringChain(getPageSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x80) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // Both references and the options are skipped by their encoded sizes. They carry no
        // external storage.
        pos += varLongLengthAt(data, pos);
        pos += varLongLengthAt(data, pos);
        pos += varIntLengthAt(data, pos);
        if ((data[start + 1] & 0x20) == 0) {
            int stringStart = pos;
            assert pos < end;
            int stringLength = readVarInt(data, pos);
            stringStart += varIntSize(stringLength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringLength > 0) {
                assert stringLength == 8 : stringLength;
                long stringId = readReferenceId(data, stringStart);
                freeStringChain(getPageSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x20) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 0x10) == 0) {
            int stringStart = pos;
            assert pos < end;
            int stringLength = readVarInt(data, pos);
            stringStart += varIntSize(stringLength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringLength > 0) {
                assert stringLength == 8 : stringLength;
                long stringId = readReferenceId(data, stringStart);
                freeStringChain(getPageSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x10) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 8) == 0) {
            int stringStart = pos;
            assert pos < end;
            int stringLength = readVarInt(data, pos);
            stringStart += varIntSize(stringLength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringLength > 0) {
                assert stringLength == 8 : stringLength;
                long stringId = readReferenceId(data, stringStart);
                freeStringChain(getPageSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 8) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 4) == 0) {
            int stringStart = pos;
            assert pos < end;
            int stringLength = readVarInt(data, pos);
            stringStart += varIntSize(stringLength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringLength > 0) {
                assert stringLength == 8 : stringLength;
                long stringId = readReferenceId(data, stringStart);
                freeStringChain(getPageSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 4) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        if ((data[start + 1] & 1) == 0) {
            int stringStart = pos;
            assert pos < end;
            int stringLength = readVarInt(data, pos);
            stringStart += varIntSize(stringLength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringLength > 0) {
                assert stringLength == 8 : stringLength;
                long stringId = readReferenceId(data, stringStart);
                freeStringChain(getPageSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 1) == 0)
            pos += (varIntLengthAt(data, pos) + readVarInt(data, pos));
        // The analyzer class name has no prefix. Its size is the remainder up to end, and an
        // external id is recognised by the same zero-first-byte test.
        if ((data[start + 1] & 2) == 0) {
            int stringStart = pos;
            int stringLength = end - stringStart;
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringLength > 0) {
                assert stringLength == 8 : stringLength;
                long stringId = readReferenceId(data, stringStart);
                freeStringChain(getPageSession(), getOwnerId(), stringId);
            }
        }
    }

    @Override
    public FullTextIndex cloneFor(AbstractSession session) {
        // prepareClone is called on the original page before the other session fetches the page
        // with the same id. The returned object then addresses the same slot in that session's
        // copy.
        Page origPage = getPage();
        origPage.prepareClone();
        Page clonePage = session.getPage(origPage.getPageId());
        return new FullTextIndex(clonePage, getSlot());
    }

    /**
     * Writes the record to the serializer in field order: the three header bytes, then each
     * present string, then the options varint as raw bytes, then the remaining present strings.
     * The two references are skipped and not written. Inline strings are copied as their bytes
     * with their length; an external string is passed by id to writeStringChain. serializeExtra
     * runs last.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refOid = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refOid);
            data = slotPage.getData();
            slot = toSlot(refOid);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // The header bytes go out unchanged, so the receiving side sees the same absent bits and
        // can tell which strings follow.
        int value = data[pos];
        serializer.writeByte((byte) value);
        pos++;
        int value1 = data[pos];
        serializer.writeByte((byte) value1);
        pos++;
        int value2 = data[pos];
        serializer.writeByte((byte) value2);
        pos++;
        if ((data[start + 1] & 0x40) == 0) {
            assert pos < end;
            int len = readVarInt(data, pos);
            pos += varIntSize(len);
            assert pos <= end;
            // The zero-first-byte test sends an external string through writeStringChain rather
            // than writing its 8 id bytes.
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = readReferenceId(data, pos);
                writeStringChain(serializer, getPageSession(), stringId);
            } else
                serializer.writeBytes(data, pos, len);
            // pos moves past the stored bytes (8 for an external string), so the next field is
            // read from the right place.
            pos += len;
        }
        if ((data[start + 1] & 0x80) == 0) {
            assert pos < end;
            int len = readVarInt(data, pos);
            pos += varIntSize(len);
            assert pos <= end;
            if (data[pos] == 0 && len > 0) {
                assert len == 8;
                long stringId = readReferenceId(data, pos);
                writeStringChain(serializer, getPageSession(), stringId);
            } else
                serializer.writeBytes(data, pos, len);
            pos += len;
        }
        // Both references are only read to step past them. Their values are relative to this
        // record's oid and are not part of the stream.
        long refA = readVarLong(data, pos);
        pos += varLongSize(refA);
        long refB = readVarLong(data, pos);
        pos += varLongSize(refB);
        assert pos < end;
        int len = varIntLengthAt(data, pos);
        // The options varint is copied byte for byte, using its encoded size.
        serializer.writeRawBytes(data, pos, len);
        pos += len;
        if ((data[start + 1] & 0x20) == 0) {
            assert pos < end;
            int len1 = readVarInt(data, pos);
            pos += varIntSize(len1);
            assert pos <= end;
            if (data[pos] == 0 && len1 > 0) {
                assert len1 == 8;
                long stringId = readReferenceId(data, pos);
                writeStringChain(serializer, getPageSession(), stringId);
            } else
                serializer.writeBytes(data, pos, len1);
            pos += len1;
        }
        if ((data[start + 1] & 0x10) == 0) {
            assert pos < end;
            int len1 = readVarInt(data, pos);
            pos += varIntSize(len1);
            assert pos <= end;
            if (data[pos] == 0 && len1 > 0) {
                assert len1 == 8;
                long stringId = readReferenceId(data, pos);
                writeStringChain(serializer, getPageSession(), stringId);
            } else
                serializer.writeBytes(data, pos, len1);
            pos += len1;
        }
        if ((data[start + 1] & 8) == 0) {
            assert pos < end;
            int len1 = readVarInt(data, pos);
            pos += varIntSize(len1);
            assert pos <= end;
            if (data[pos] == 0 && len1 > 0) {
                assert len1 == 8;
                long stringId = readReferenceId(data, pos);
                writeStringChain(serializer, getPageSession(), stringId);
            } else
                serializer.writeBytes(data, pos, len1);
            pos += len1;
        }
        if ((data[start + 1] & 4) == 0) {
            assert pos < end;
            int len1 = readVarInt(data, pos);
            pos += varIntSize(len1);
            assert pos <= end;
            if (data[pos] == 0 && len1 > 0) {
                assert len1 == 8;
                long stringId = readReferenceId(data, pos);
                writeStringChain(serializer, getPageSession(), stringId);
            } else
                serializer.writeBytes(data, pos, len1);
            pos += len1;
        }
        if ((data[start + 1] & 1) == 0) {
            assert pos < end;
            int len1 = readVarInt(data, pos);
            pos += varIntSize(len1);
            assert pos <= end;
            if (data[pos] == 0 && len1 > 0) {
                assert len1 == 8;
                long stringId = readReferenceId(data, pos);
                writeStringChain(serializer, getPageSession(), stringId);
            } else
                serializer.writeBytes(data, pos, len1);
            pos += len1;
        }
        if ((data[start + 1] & 2) == 0) {
            // The analyzer class name has no prefix, so its stream length is the remainder of the
            // record.
            int len1 = end - pos;
            assert pos <= end;
            if (data[pos] == 0 && len1 > 0) {
                assert len1 == 8;
                long stringId = readReferenceId(data, pos);
                writeStringChain(serializer, getPageSession(), stringId);
            } else
                serializer.writeBytes(data, pos, len1);
            pos += len1;
        }
        // Extra data goes after the record's own fields; deserializeValue reads it back with
        // deserializeExtra after all restore calls.
        serializeExtra(serializer);
        return stack;
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        // Reads the three header bytes first. The absent bits in the second byte decide both the
        // size of the first allocation and which strings to read next.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        // Sizes a skeleton record of one byte per present length-prefixed string, plus one each
        // for the two references and the options. For example, flags from create with every other
        // string present give 3 + 1 + 3 + 5 = 12 bytes. The restore calls then grow each field to
        // its real size.
        int len = 3;
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
        if ((flags[1] & 8) == 0) {
            len++;
        }
        if ((flags[1] & 4) == 0) {
            len++;
        }
        // The analyzer class name gets no reserved byte because it has no prefix and its payload
        // is inserted directly by its writer.
        if ((flags[1] & 1) == 0) {
            len++;
        }
        // The new record is placed relative to the deserializer's owner, the same way create
        // places a record next to its owner.
        PersistentNode owner = deserializer.getOwner();
        long location = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, location);
        int slot = toSlot(location);
        byte[] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        // The header is copied unchanged, including the absent bits, so each restore writer finds
        // its field marked present and sizes it from the reserved byte.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // reposition moves this object onto the new slot. Without it, getPage and getSlot inside
        // the restore writers would still point at the old location.
        reposition(page, slot);
        // Strings are read and restored in the exact order serializeValue wrote them, since the
        // stream is read sequentially.
        if ((flags[1] & 0x40) == 0) {
            String value = deserializer.readString();
            restoreName(value);
        }
        if ((flags[1] & 0x80) == 0) {
            String value = deserializer.readString();
            restoreDescription(value);
        }
        {
            // Options are always in the stream, so they are read without a flag check.
            int value = deserializer.readInt();
            restoreOptions(value);
        }
        if ((flags[1] & 0x20) == 0) {
            String value = deserializer.readString();
            restoreElementName(value);
        }
        if ((flags[1] & 0x10) == 0) {
            String value = deserializer.readString();
            restoreAttributeName(value);
        }
        if ((flags[1] & 8) == 0) {
            String value = deserializer.readString();
            restoreElementURI(value);
        }
        if ((flags[1] & 4) == 0) {
            String value = deserializer.readString();
            restoreAttributeURI(value);
        }
        if ((flags[1] & 1) == 0) {
            String value = deserializer.readString();
            restoreSerializedConfiguration(value);
        }
        if ((flags[1] & 2) == 0) {
            String value = deserializer.readString();
            restoreAnalyzerClassName(value);
        }
        // Reads whatever serializeExtra wrote, after all fields, in the same order as
        // serializeValue.
        deserializeExtra(deserializer);
        return stack;
    }

    /**
     * Adds both records this one refers to, the first reference and the parent node, through
     * collectObject, then lets collectTodo run. The peek methods are used so that collecting does
     * not call lockPage.
     */
    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        KeyCodec keyRef = peekReference();
        collectObject(seen, todo, keyRef);
        AbstractNode nodeRef = peekParentNode();
        collectObject(seen, todo, nodeRef);
        collectTodo(seen, todo);
    }
}
