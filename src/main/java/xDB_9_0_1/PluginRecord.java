/*
 * Stores and edits one persistent record in a slotted page. The record holds a type byte, a
 * field-flag byte, a varint key type, three strings, and up to three references to other objects,
 * each stored as a difference from this object's id. Every accessor finds the record through its
 * slot, follows a forward reference if the record has moved, and walks the variable-length fields
 * in order until it reaches its own. Writers resize a field in place with removeBytes or
 * insertBytes, and find the record again when growing moved it. serializeValue and
 * deserializeValue use the same field order, handing the reference fields to chains of
 * continuation objects; flag bit 0x40 marks the key type list head absent and 0x80 marks
 * permissions absent, and an absent field takes no bytes.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract record type whose instances are bound to a page and slot; the static factories return
 * ExternalIndex objects over the same byte layout.
 */
public abstract class PluginRecord
  extends KeyCodec
{
  /**
   * Binds to whatever record occupies the given page and slot, without reading or checking its
   * bytes.
   */
  public PluginRecord(Page page, int slot)
  {
    super(page, slot);
  }
  
  /**
   * Wraps an existing record without touching its bytes; use create to make a new one.
   */
  public static ExternalIndex wrap(Page page, int slot)
  {
    return new ExternalIndex(page, slot);
  }
  
  /**
   * Builds a new record in two passes: first it computes each field's offset and the total length
   * len, then it allocates slot 0 of a fresh segment page with that length and writes each field
   * at start plus its offset. Example: if the key type and every length varint take one byte and
   * the strings encode to 5, 6 and 20 bytes, len = 2 + 1 + (1+5) + (1+6) + (1+20) + 1 = 38.
   */
  public static ExternalIndex create(Segment segment, boolean temporary, int type, int keyType, String nameOnPlugin, String pluginName, String pluginFactoryClassName)
  {
    AbstractSession session = segment.getSession();
    // len starts at 2 to leave room for the type byte and the field-flag byte ahead of the key
    // type varint.
    int len = 2;
    int offsetKeyType = len;
    len += varIntSize(keyType);
    
    int offsetNameOnPlugin = len;
    int lengthNameOnPlugin = 0;
    boolean bigNameOnPlugin = false;
    // Each string field is a length varint followed by its payload, so the payload offset is set
    // only after the varint's size has been added to len.
    int offsetLengthNameOnPlugin = len;
    lengthNameOnPlugin = Page.encodedLength(nameOnPlugin);
    // strings longer than a quarter page are stored separately and referenced by an 8-byte id
    if (lengthNameOnPlugin > session.getPageSize() / 4)
    {
      bigNameOnPlugin = true;
      // With a 4096-byte page the limit is 1024, so a name that encodes to 1500 bytes takes only
      // its length varint plus 8 bytes here.
      lengthNameOnPlugin = 8;
    }
    len += varIntSize(lengthNameOnPlugin);
    offsetNameOnPlugin = len;
    len += lengthNameOnPlugin;
    
    int offsetPluginName = len;
    int lengthPluginName = 0;
    boolean bigPluginName = false;
    int offsetLengthPluginName = len;
    lengthPluginName = Page.encodedLength(pluginName);
    if (lengthPluginName > session.getPageSize() / 4)
    {
      bigPluginName = true;
      lengthPluginName = 8;
    }
    len += varIntSize(lengthPluginName);
    offsetPluginName = len;
    len += lengthPluginName;
    
    int offsetPluginFactoryClassName = len;
    int lengthPluginFactoryClassName = 0;
    boolean bigPluginFactoryClassName = false;
    int offsetLengthPluginFactoryClassName = len;
    lengthPluginFactoryClassName = Page.encodedLength(pluginFactoryClassName);
    if (lengthPluginFactoryClassName > session.getPageSize() / 4)
    {
      bigPluginFactoryClassName = true;
      lengthPluginFactoryClassName = 8;
    }
    len += varIntSize(lengthPluginFactoryClassName);
    offsetPluginFactoryClassName = len;
    len += lengthPluginFactoryClassName;
    
    // The key type list head and the permissions get no bytes because create marks both absent;
    // only the containing-index varlong gets one reserved byte.
    int offsetKeyTypeListHead = len;
    int offsetContainingIndex = len;
    len++;
    int offsetPermissionsInternal = len;
    
    // Temporary records get page type 1; all others get 3, which is also the type deserializeValue
    // always uses.
    int pageType = temporary ? 1 : 3;
    Page page = session.newSegmentPage(segment, pageType);
    int slot = 0;
    // createOwnerPage places the record in slot 0 with len bytes; the record's start is then read
    // from that slot's table entry.
    byte[] data = createOwnerPage(page, len, 10);
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    
    data[start] = 0;
    // Only the low seven bits of type are kept in the first byte.
    data[start] |= (type & 0x7F) << 0;
    // The absence bits 0x40 and 0x80 are ORed into this flag byte after all fields have been
    // written.
    data[start + 1] = 63;
    
    writeVarInt(data, start + offsetKeyType, keyType);
    
    // For a big string the stored length is 8, the size of the reference id; readers check for
    // this before treating the bytes as an id.
    writeVarInt(data, start + offsetLengthNameOnPlugin, lengthNameOnPlugin);
    if (bigNameOnPlugin)
    {
      // storeString keeps the text outside the record under the page's owner id. data is fetched
      // again afterwards so that the id goes into the page's current writable array.
      long ownerId = page.getOwnerId();
      long stringId = storeString(session, ownerId, nameOnPlugin);
      data = page.getWritableData();
      writeReferenceId(data, start + offsetNameOnPlugin, stringId);
    }
    else
    {
      Page.writeString(data, start + offsetNameOnPlugin, nameOnPlugin);
    }
    
    writeVarInt(data, start + offsetLengthPluginName, lengthPluginName);
    if (bigPluginName)
    {
      long ownerId = page.getOwnerId();
      long stringId = storeString(session, ownerId, pluginName);
      data = page.getWritableData();
      writeReferenceId(data, start + offsetPluginName, stringId);
    }
    else
    {
      Page.writeString(data, start + offsetPluginName, pluginName);
    }
    
    writeVarInt(data, start + offsetLengthPluginFactoryClassName, lengthPluginFactoryClassName);
    if (bigPluginFactoryClassName)
    {
      long ownerId = page.getOwnerId();
      long stringId = storeString(session, ownerId, pluginFactoryClassName);
      data = page.getWritableData();
      writeReferenceId(data, start + offsetPluginFactoryClassName, stringId);
    }
    else
    {
      Page.writeString(data, start + offsetPluginFactoryClassName, pluginFactoryClassName);
    }
    
    // 0x40: no key type list head, 0x80: no permissions
    data[start + 1] |= 0x40;
    data[start + 1] |= 0x80;
    
    // The returned wrapper points at slot 0, where the record was just written.
    return new ExternalIndex(page, slot);
  }
  
  /**
   * Reads the key type varint, which directly follows the two header bytes. flushSession runs
   * before the page bytes are examined.
   */
  private int readInt()
  {
    flushSession();
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    // The slot table entry at offset holds the record's start, and the two bytes before it hold
    // its end. An end that is not past start raises MinetraException 104.
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    // a record that has moved leaves a forward reference in its original slot
    if (data[start] <= -127)
    {
      // A first byte of Byte.MIN_VALUE carries the target as a relative varlong right after it;
      // the other marker value, -127, takes the target from getForwardOid. The page, slot, start
      // and end are then all re-read at the target.
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int pos = start;
    pos += 2;
    assert pos < end;
    // The assertion checks that the record has bytes beyond its header before the varint is
    // decoded.
    return readVarInt(data, pos);
  }
  
  /**
   * Locks the page before reading the key type.
   */
  @Override
  public int getKeyType()
  {
    lockPage();
    return readInt();
  }
  
  /**
   * Rewrites the key type varint in place by comparing its old width with the new one. A narrower
   * value removes the surplus bytes, a wider one inserts bytes, and an equal width writes over the
   * old bytes. Example: replacing a 3-byte varint with a 1-byte one removes 2 bytes at fieldOffset
   * before the write.
   */
  private void writeInt(int value)
  {
    Page slotPage = getPage();
    byte[] data = slotPage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getWritableData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int oldLength = 0;
    int fieldOffset = 0;
    int pos = start;
    pos += 2;
    fieldOffset = pos;
    assert fieldOffset < end;
    // oldLength is the width of the varint currently stored, not its value.
    oldLength = varIntLengthAt(data, fieldOffset);
    
    int length = varIntSize(value);
    
    if (length < oldLength)
    {
      // removeBytes shrinks the record within its own slot, so the offsets computed above stay
      // valid for the write that follows.
      removeBytes(data, slot, fieldOffset, oldLength - length);
    }
    else if (length > oldLength && insertBytes(data, slot, fieldOffset, length - oldLength))
    {
      // growing moved the record; locate it again
      int relative = fieldOffset - start;
      // getPage and getSlot are read again because the record now lives elsewhere; a forward
      // reference there is followed just as on entry.
      slotPage = getPage();
      data = slotPage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
        long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
        slotPage = loadPage(ref);
        data = slotPage.getWritableData();
        slot = toSlot(ref);
        assert slot < Page.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readShort(data, offset);
        end = Page.readShort(data, offset - 2);
        assert end > start;
      }
      fieldOffset = start + relative;
    }
    
    writeVarInt(data, fieldOffset, value);
  }
  
  /**
   * Plain wrapper around writeInt; deserializeValue uses it to set the key type.
   */
  private void setInt(int value)
  {
    writeInt(value);
  }
  
  /**
   * Reads the first string by skipping the header bytes and the key type varint to reach the
   * string's length varint.
   */
  private String readNameOnPlugin()
  {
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
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    assert pos < end;
    int stringLength = readVarInt(data, pos);
    pos += varIntSize(stringLength);
    int stringEnd = pos + stringLength;
    assert pos <= end;
    assert stringEnd <= end;
    
    // a leading zero byte marks a reference to a separately stored string
    if (data[pos] == 0 && stringEnd > pos)
    {
      // A reference always fills exactly eight bytes, which readReferenceId turns into the id that
      // readString resolves through the page's session.
      assert stringEnd - pos == 8;
      long stringId = readReferenceId(data, pos);
      return readString(getPageSession(), stringId);
    }
    // An inline string is decoded straight from the page bytes between pos and stringEnd.
    return Page.readString(data, pos, stringEnd);
  }
  
  /**
   * Locks the page, then returns the first string, whether it is stored inline or out of line.
   */
  public String getNameOnPlugin()
  {
    lockPage();
    return readNameOnPlugin();
  }
  
  /**
   * Replaces the first string. The field is sized as a length varint plus either the encoded text
   * or an 8-byte reference, and any out-of-line copy is kept in step. If old and new are both big,
   * the stored string is updated under the same id. If only the new one is big, a fresh string is
   * stored. If the old one was big and the new one is inline, the old chain is freed before the
   * text is written.
   */
  private void writeNameOnPlugin(String value)
  {
    Page slotPage = getPage();
    byte[] data = slotPage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getWritableData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int oldLength = 0;
    int fieldOffset = 0;
    // wasBigString stays 0 when the old value was inline; a nonzero value is the id of the
    // out-of-line copy.
    long wasBigString = 0L;
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    fieldOffset = pos;
    assert fieldOffset < end;
    int stringLength = readVarInt(data, fieldOffset);
    int stringLengthLength = varIntSize(stringLength);
    int stringStart = fieldOffset + stringLengthLength;
    // oldLength covers the length varint and the payload, so the resize below replaces the whole
    // field.
    oldLength = stringLengthLength + stringLength;
    assert stringLength >= 0;
    assert stringStart <= end;
    if (data[stringStart] == 0 && stringLength > 0)
    {
      assert stringLength == 8 : stringLength;
      wasBigString = readReferenceId(data, stringStart);
    }
    
    int length = Page.encodedLength(value);
    boolean bigString = false;
    // This uses the same quarter-page limit as create. Example: with a 4096-byte page, a 2000-byte
    // encoding becomes length 8, and with a one-byte length varint the field is 9 bytes.
    if (length > getPageSize() / 4)
    {
      bigString = true;
      length = 8;
    }
    int newStringLength = length;
    int newStringLengthLength = varIntSize(newStringLength);
    length += newStringLengthLength;
    
    if (length < oldLength)
    {
      removeBytes(data, slot, fieldOffset, oldLength - length);
    }
    else if (length > oldLength && insertBytes(data, slot, fieldOffset, length - oldLength))
    {
      int relative = fieldOffset - start;
      slotPage = getPage();
      data = slotPage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
        long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
        slotPage = loadPage(ref);
        data = slotPage.getWritableData();
        slot = toSlot(ref);
        assert slot < Page.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readShort(data, offset);
        end = Page.readShort(data, offset - 2);
        assert end > start;
      }
      fieldOffset = start + relative;
    }
    
    // The new length is written first; fieldOffset then moves past it to where the payload begins.
    writeVarInt(data, fieldOffset, newStringLength);
    fieldOffset += newStringLengthLength;
    if (bigString)
    {
      // When both old and new values are big, the field already holds the old id, so only the
      // stored text changes and the eight bytes stay as they are.
      if (wasBigString != 0L)
      {
        updateString(getPageSession(), getOwnerId(), wasBigString, value);
      }
      else
      {
        long stringId = storeString(getPageSession(), getOwnerId(), value);
        // The id is written into a freshly fetched writable array, after storeString has run.
        writeReferenceId(slotPage.getWritableData(), fieldOffset, stringId);
      }
    }
    else
    {
      if (wasBigString != 0L)
      {
        // The old chain is freed and data fetched again before the inline text overwrites the
        // former id bytes.
        freeStringChain(getPageSession(), getOwnerId(), wasBigString);
        data = slotPage.getWritableData();
      }
      Page.writeString(data, fieldOffset, value);
    }
  }
  
  /**
   * Plain wrapper around writeNameOnPlugin; deserializeValue uses it.
   */
  private void setNameOnPlugin(String value)
  {
    writeNameOnPlugin(value);
  }
  
  /**
   * Reads the second string: after the key type, the whole first string is skipped before the
   * length varint is read.
   */
  private String readPluginName()
  {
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
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    // Adding the varint's width and its decoded value skips a complete string field: 1 + 5 = 6
    // bytes for a 5-byte inline name, or 1 + 8 for a big one.
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    assert pos < end;
    int stringLength = readVarInt(data, pos);
    pos += varIntSize(stringLength);
    int stringEnd = pos + stringLength;
    assert pos <= end;
    assert stringEnd <= end;
    
    // As with the first string, a leading zero byte with a nonzero length marks an 8-byte
    // reference id.
    if (data[pos] == 0 && stringEnd > pos)
    {
      assert stringEnd - pos == 8;
      long stringId = readReferenceId(data, pos);
      return readString(getPageSession(), stringId);
    }
    return Page.readString(data, pos, stringEnd);
  }
  
  /**
   * Locks the page, then returns the second string.
   */
  public String getPluginName()
  {
    lockPage();
    return readPluginName();
  }
  
  /**
   * Replaces the second string with the same sizing and out-of-line rules as writeNameOnPlugin,
   * after skipping the key type and the first string.
   */
  private void writePluginName(String value)
  {
    Page slotPage = getPage();
    byte[] data = slotPage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getWritableData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int oldLength = 0;
    int fieldOffset = 0;
    long wasBigString = 0L;
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    // The first string is skipped by its varint width plus its stored length, whether that field
    // holds text or an 8-byte id.
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    fieldOffset = pos;
    assert fieldOffset < end;
    int stringLength = readVarInt(data, fieldOffset);
    int stringLengthLength = varIntSize(stringLength);
    int stringStart = fieldOffset + stringLengthLength;
    oldLength = stringLengthLength + stringLength;
    assert stringLength >= 0;
    assert stringStart <= end;
    if (data[stringStart] == 0 && stringLength > 0)
    {
      assert stringLength == 8 : stringLength;
      wasBigString = readReferenceId(data, stringStart);
    }
    
    int length = Page.encodedLength(value);
    boolean bigString = false;
    // A value above a quarter page is stored out of line and leaves only an 8-byte id here.
    if (length > getPageSize() / 4)
    {
      bigString = true;
      length = 8;
    }
    int newStringLength = length;
    int newStringLengthLength = varIntSize(newStringLength);
    length += newStringLengthLength;
    
    if (length < oldLength)
    {
      removeBytes(data, slot, fieldOffset, oldLength - length);
    }
    else if (length > oldLength && insertBytes(data, slot, fieldOffset, length - oldLength))
    {
      int relative = fieldOffset - start;
      slotPage = getPage();
      data = slotPage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
        long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
        slotPage = loadPage(ref);
        data = slotPage.getWritableData();
        slot = toSlot(ref);
        assert slot < Page.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readShort(data, offset);
        end = Page.readShort(data, offset - 2);
        assert end > start;
      }
      fieldOffset = start + relative;
    }
    
    writeVarInt(data, fieldOffset, newStringLength);
    fieldOffset += newStringLengthLength;
    if (bigString)
    {
      if (wasBigString != 0L)
      {
        // The existing id stays in the field, and only the stored text is replaced.
        updateString(getPageSession(), getOwnerId(), wasBigString, value);
      }
      else
      {
        long stringId = storeString(getPageSession(), getOwnerId(), value);
        writeReferenceId(slotPage.getWritableData(), fieldOffset, stringId);
      }
    }
    else
    {
      if (wasBigString != 0L)
      {
        // The out-of-line copy is released before the inline text takes its place, and data is
        // fetched again first.
        freeStringChain(getPageSession(), getOwnerId(), wasBigString);
        data = slotPage.getWritableData();
      }
      Page.writeString(data, fieldOffset, value);
    }
  }
  
  /**
   * Plain wrapper around writePluginName; deserializeValue uses it.
   */
  private void setPluginName(String value)
  {
    writePluginName(value);
  }
  
  /**
   * Reads the third string, skipping the key type and both earlier strings to reach its length
   * varint.
   */
  private String readPluginFactoryClassName()
  {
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
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    // Each of these two lines skips one complete earlier string field: its length varint plus its
    // stored length.
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    assert pos < end;
    int stringLength = readVarInt(data, pos);
    pos += varIntSize(stringLength);
    int stringEnd = pos + stringLength;
    assert pos <= end;
    assert stringEnd <= end;
    
    if (data[pos] == 0 && stringEnd > pos)
    {
      assert stringEnd - pos == 8;
      long stringId = readReferenceId(data, pos);
      return readString(getPageSession(), stringId);
    }
    return Page.readString(data, pos, stringEnd);
  }
  
  /**
   * Locks the page, then returns the third string.
   */
  public String getPluginFactoryClassName()
  {
    lockPage();
    return readPluginFactoryClassName();
  }
  
  /**
   * Replaces the third string with the same resize and out-of-line rules as the other two string
   * writers; it is the last string, so only the reference fields follow it.
   */
  private void writePluginFactoryClassName(String value)
  {
    Page slotPage = getPage();
    byte[] data = slotPage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getWritableData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int oldLength = 0;
    int fieldOffset = 0;
    long wasBigString = 0L;
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    fieldOffset = pos;
    assert fieldOffset < end;
    int stringLength = readVarInt(data, fieldOffset);
    int stringLengthLength = varIntSize(stringLength);
    int stringStart = fieldOffset + stringLengthLength;
    oldLength = stringLengthLength + stringLength;
    assert stringLength >= 0;
    assert stringStart <= end;
    if (data[stringStart] == 0 && stringLength > 0)
    {
      assert stringLength == 8 : stringLength;
      wasBigString = readReferenceId(data, stringStart);
    }
    
    int length = Page.encodedLength(value);
    boolean bigString = false;
    // The same quarter-page limit as the other strings decides between inline text and an 8-byte
    // id.
    if (length > getPageSize() / 4)
    {
      bigString = true;
      length = 8;
    }
    int newStringLength = length;
    int newStringLengthLength = varIntSize(newStringLength);
    length += newStringLengthLength;
    
    if (length < oldLength)
    {
      removeBytes(data, slot, fieldOffset, oldLength - length);
    }
    else if (length > oldLength && insertBytes(data, slot, fieldOffset, length - oldLength))
    {
      int relative = fieldOffset - start;
      slotPage = getPage();
      data = slotPage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
        long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
        slotPage = loadPage(ref);
        data = slotPage.getWritableData();
        slot = toSlot(ref);
        assert slot < Page.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readShort(data, offset);
        end = Page.readShort(data, offset - 2);
        assert end > start;
      }
      fieldOffset = start + relative;
    }
    
    writeVarInt(data, fieldOffset, newStringLength);
    fieldOffset += newStringLengthLength;
    if (bigString)
    {
      if (wasBigString != 0L)
      {
        updateString(getPageSession(), getOwnerId(), wasBigString, value);
      }
      else
      {
        long stringId = storeString(getPageSession(), getOwnerId(), value);
        writeReferenceId(slotPage.getWritableData(), fieldOffset, stringId);
      }
    }
    else
    {
      if (wasBigString != 0L)
      {
        // The old out-of-line copy is released before the new inline text is written.
        freeStringChain(getPageSession(), getOwnerId(), wasBigString);
        data = slotPage.getWritableData();
      }
      Page.writeString(data, fieldOffset, value);
    }
  }
  
  /**
   * Plain wrapper around writePluginFactoryClassName; deserializeValue uses it.
   */
  private void setPluginFactoryClassName(String value)
  {
    writePluginFactoryClassName(value);
  }
  
  /**
   * Reads the key type list head reference that follows the three strings, returning null when
   * flag 0x40 marks it absent. The stored difference is added to getOid to give the target id, and
   * that id's page and slot are wrapped in a SlotPointer.
   */
  private SlotPointer readKeyType()
  {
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
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    if ((data[start + 1] & 0x40) != 0)
    {
      return null;
    }
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    assert pos < end;
    
    // references are stored as zigzag-encoded differences to this object's id
    long encoded = readVarLong(data, pos);
    long diff = zigzagDecode(encoded);
    // Example: for an object whose id is 1000, a decoded difference of -4 resolves to id 996,
    // which supplies both the page to load and the slot.
    long id = getOid() + diff;
    Page idPage = loadPage(id);
    int idSlot = toSlot(id);
    return SlotPointer.slotRef(idPage, idSlot);
  }
  
  /**
   * Locks the page and returns the key type list head, or null when it is absent.
   */
  @Override
  public SlotPointer getHeadNode()
  {
    lockPage();
    return readKeyType();
  }
  
  /**
   * Reads without locking; collectReachable uses it.
   */
  private SlotPointer readKeyTypeInternal()
  {
    return readKeyType();
  }
  
  /**
   * Sets or clears the key type list head. If the field was absent, its flag is cleared and the
   * field counts as zero bytes at a position computed later. If it was present, its current
   * varlong width becomes oldLength.
   */
  private void writeKeyType(SlotPointer value)
  {
    Page slotPage = getPage();
    byte[] data = slotPage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getWritableData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int oldLength = 0;
    int fieldOffset = 0;
    if ((data[start + 1] & 0x40) != 0)
    {
      data[start + 1] &= ~0x40;
    }
    else
    {
      int pos = start;
      pos += 2;
      pos += varIntLengthAt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      fieldOffset = pos;
      assert fieldOffset < end;
      oldLength = varLongLengthAt(data, fieldOffset);
    }
    
    // Passing null sets 0x40 again and removes any existing bytes, so an absent field never keeps
    // bytes in the record.
    if (value == null)
    {
      int pos = start;
      pos++;
      data[pos] |= 0x40;
      if (oldLength != 0) {
        removeBytes(data, slot, fieldOffset, oldLength);
      }
      return;
    }
    
    long diff = value.getOid() - getOid();
    // The assertion rules out a zero difference, which would be a reference to this object itself.
    assert diff != 0L : diff;
    long encoded = zigzagEncode(diff);
    
    // fieldOffset is still 0 only when the field was absent; its insertion point is right after
    // the third string.
    if (fieldOffset == 0)
    {
      int pos = start;
      pos += 2;
      pos += varIntLengthAt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      fieldOffset = pos;
    }
    
    // For a formerly absent field oldLength is 0, so the branch below inserts the full width; for
    // example, a 2-byte encoding inserts 2 bytes.
    int length = varLongSize(encoded);
    
    if (length < oldLength)
    {
      removeBytes(data, slot, fieldOffset, oldLength - length);
    }
    else if (length > oldLength && insertBytes(data, slot, fieldOffset, length - oldLength))
    {
      int relative = fieldOffset - start;
      slotPage = getPage();
      data = slotPage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
        long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
        slotPage = loadPage(ref);
        data = slotPage.getWritableData();
        slot = toSlot(ref);
        assert slot < Page.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readShort(data, offset);
        end = Page.readShort(data, offset - 2);
        assert end > start;
      }
      fieldOffset = start + relative;
    }
    
    writeVarLong(data, fieldOffset, encoded);
  }
  
  /**
   * Public setter; deserialization goes through setKeyTypeInternal instead, which skips the
   * unlockPage call.
   */
  public void setKeyType(SlotPointer value)
  {
    unlockPage();
    writeKeyType(value);
  }
  
  /**
   * Sets the list head without unlocking the page; the deserialization continuation uses it.
   */
  private void setKeyTypeInternal(SlotPointer value)
  {
    writeKeyType(value);
  }
  
  /**
   * Reads the containing index. This varlong is always present, but its position depends on
   * whether the list head is stored, so the list head is skipped only when 0x40 is clear.
   */
  private PersistentIndex readContainingIndex()
  {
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
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    if ((data[start + 1] & 0x40) == 0)
    {
      pos += varLongLengthAt(data, pos);
    }
    assert pos < end;
    
    long encoded = readVarLong(data, pos);
    // A stored 0 stands for no containing index and returns null without loading a page.
    if (encoded == 0L)
    {
      return null;
    }
    long diff = zigzagDecode(encoded);
    long id = getOid() + diff;
    Page idPage = loadPage(id);
    int idSlot = toSlot(id);
    return PersistentIndex.load(idPage, idSlot);
  }
  
  /**
   * Locks the page, then returns the containing index or null.
   */
  public PersistentIndex getContainingIndex()
  {
    lockPage();
    return readContainingIndex();
  }
  
  /**
   * Reads without locking; collectReachable uses it.
   */
  private PersistentIndex readContainingIndexInternal()
  {
    return readContainingIndex();
  }
  
  /**
   * Writes the containing index. This field is never removed: null is stored as 0, and the field
   * is resized to varLongSize of the new encoding either way.
   */
  private void writeContainingIndex(PersistentIndex value)
  {
    Page slotPage = getPage();
    byte[] data = slotPage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getWritableData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int oldLength = 0;
    int fieldOffset = 0;
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    // The optional list head varlong lies between the third string and this field, so it is
    // skipped only when present.
    if ((data[start + 1] & 0x40) == 0)
    {
      pos += varLongLengthAt(data, pos);
    }
    fieldOffset = pos;
    assert fieldOffset < end;
    oldLength = varLongLengthAt(data, fieldOffset);
    
    // zero stands for no containing index
    long encoded;
    if (value == null)
    {
      encoded = 0L;
    }
    else
    {
      long diff = value.getOid() - getOid();
      // Because a zero difference is ruled out, a real reference is never written as the 0 that
      // stands for null.
      assert diff != 0L : diff;
      encoded = zigzagEncode(diff);
    }
    
    int length = varLongSize(encoded);
    
    if (length < oldLength)
    {
      removeBytes(data, slot, fieldOffset, oldLength - length);
    }
    else if (length > oldLength && insertBytes(data, slot, fieldOffset, length - oldLength))
    {
      int relative = fieldOffset - start;
      slotPage = getPage();
      data = slotPage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
        long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
        slotPage = loadPage(ref);
        data = slotPage.getWritableData();
        slot = toSlot(ref);
        assert slot < Page.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readShort(data, offset);
        end = Page.readShort(data, offset - 2);
        assert end > start;
      }
      fieldOffset = start + relative;
    }
    
    writeVarLong(data, fieldOffset, encoded);
  }
  
  /**
   * Public setter for the containing index; calls unlockPage before writing.
   */
  public void setContainingIndex(PersistentIndex value)
  {
    unlockPage();
    writeContainingIndex(value);
  }
  
  /**
   * Sets the containing index without unlocking the page; the deserialization continuation uses
   * it.
   */
  private void setContainingIndexInternal(PersistentIndex value)
  {
    writeContainingIndex(value);
  }
  
  /**
   * Reads the permissions reference. It returns null when 0x80 is set; otherwise it skips the list
   * head (if present) and the always-present containing index, then decodes the difference and
   * loads a SlotEntry.
   */
  private SlotEntry readPermissions()
  {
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
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    if ((data[start + 1] & 0x80) != 0)
    {
      return null;
    }
    int pos = start;
    pos += 2;
    pos += varIntLengthAt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
    if ((data[start + 1] & 0x40) == 0)
    {
      pos += varLongLengthAt(data, pos);
    }
    pos += varLongLengthAt(data, pos);
    assert pos < end;
    
    long encoded = readVarLong(data, pos);
    long diff = zigzagDecode(encoded);
    long id = getOid() + diff;
    Page idPage = loadPage(id);
    int idSlot = toSlot(id);
    return SlotEntry.load(idPage, idSlot);
  }
  
  /**
   * Returns the permissions entry, or null when flagged absent; collectReachable also calls it.
   */
  @Override
  public SlotEntry getPermissionList()
  {
    return readPermissions();
  }
  
  /**
   * Sets or clears the permissions reference using the same scheme as writeKeyType, but with bit
   * 0x80. The field is last in the record, so it sits after the optional list head and the
   * containing index.
   */
  private void writePermissions(SlotEntry value)
  {
    Page slotPage = getPage();
    byte[] data = slotPage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getWritableData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int oldLength = 0;
    int fieldOffset = 0;
    if ((data[start + 1] & 0x80) != 0)
    {
      data[start + 1] &= ~0x80;
    }
    else
    {
      int pos = start;
      pos += 2;
      pos += varIntLengthAt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
        pos += varLongLengthAt(data, pos);
      }
      pos += varLongLengthAt(data, pos);
      fieldOffset = pos;
      assert fieldOffset < end;
      oldLength = varLongLengthAt(data, fieldOffset);
    }
    
    // null sets 0x80 again and drops any stored bytes, leaving the record ending at the containing
    // index.
    if (value == null)
    {
      int pos = start;
      pos++;
      data[pos] |= 0x80;
      if (oldLength != 0) {
        removeBytes(data, slot, fieldOffset, oldLength);
      }
      return;
    }
    
    long diff = value.getOid() - getOid();
    assert diff != 0L : diff;
    long encoded = zigzagEncode(diff);
    
    // For a formerly absent field, the insertion point is computed now, after the optional list
    // head and the containing index.
    if (fieldOffset == 0)
    {
      int pos = start;
      pos += 2;
      pos += varIntLengthAt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      pos += varIntLengthAt(data, pos) + readVarInt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
        pos += varLongLengthAt(data, pos);
      }
      pos += varLongLengthAt(data, pos);
      fieldOffset = pos;
    }
    
    int length = varLongSize(encoded);
    
    if (length < oldLength)
    {
      removeBytes(data, slot, fieldOffset, oldLength - length);
    }
    else if (length > oldLength && insertBytes(data, slot, fieldOffset, length - oldLength))
    {
      int relative = fieldOffset - start;
      slotPage = getPage();
      data = slotPage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
        long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
        slotPage = loadPage(ref);
        data = slotPage.getWritableData();
        slot = toSlot(ref);
        assert slot < Page.readShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readShort(data, offset);
        end = Page.readShort(data, offset - 2);
        assert end > start;
      }
      fieldOffset = start + relative;
    }
    
    writeVarLong(data, fieldOffset, encoded);
  }
  
  /**
   * Writes the permissions reference, or clears it when value is null; the deserialization
   * continuation uses this after reading the permissions.
   */
  @Override
  public void applyPermissions(SlotEntry value)
  {
    writePermissions(value);
  }
  
  /**
   * Creates a copy bound to another session. prepareClone runs on the original page before the
   * page with the same id is fetched from the target session, and the copy keeps the same slot.
   */
  @Override
  public ExternalIndex cloneFor(AbstractSession session)
  {
    Page origPage = getPage();
    origPage.prepareClone();
    Page clonePage = session.getPage(origPage.getPageId());
    return new ExternalIndex(clonePage, getSlot());
  }
  
  /**
   * Writes the segment id, both header bytes, the key type varint and the three strings, then
   * returns a continuation chain for the references. Big strings are written by following their
   * stored chain, and inline ones straight from the page bytes, so 8-byte ids never reach the
   * output.
   */
  @Override
  public ChainedStage serializeValue(Serializer serializer, ChainedStage stack)
    throws IOException
  {
    serializer.writeString(getSegmentNode().getId());
    
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    int end = Page.readShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127)
    {
      long ref = data[start] == Byte.MIN_VALUE ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
      slotPage = loadPage(ref);
      data = slotPage.getData();
      slot = toSlot(ref);
      assert slot < Page.readShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readShort(data, offset);
      end = Page.readShort(data, offset - 2);
      assert end > start;
    }
    
    int pos = start;
    int typeFlags = data[pos];
    // The header bytes are copied unchanged, so the reader knows which optional references follow.
    serializer.writeByte((byte)typeFlags);
    pos++;
    int fieldFlags = data[pos];
    serializer.writeByte((byte)fieldFlags);
    pos++;
    
    assert pos < end;
    int keyTypeLength = varIntLengthAt(data, pos);
    // The key type is copied in its varint form without being decoded.
    serializer.writeRawBytes(data, pos, keyTypeLength);
    pos += keyTypeLength;
    
    assert pos < end;
    int nameOnPluginLength = readVarInt(data, pos);
    pos += varIntSize(nameOnPluginLength);
    assert pos <= end;
    if (data[pos] == 0 && nameOnPluginLength > 0)
    {
      assert nameOnPluginLength == 8;
      long stringId = readReferenceId(data, pos);
      writeStringChain(serializer, getPageSession(), stringId);
    }
    else
    {
      serializer.writeStringBytes(data, pos, nameOnPluginLength);
    }
    pos += nameOnPluginLength;
    
    assert pos < end;
    int pluginNameLength = readVarInt(data, pos);
    pos += varIntSize(pluginNameLength);
    assert pos <= end;
    if (data[pos] == 0 && pluginNameLength > 0)
    {
      assert pluginNameLength == 8;
      long stringId = readReferenceId(data, pos);
      writeStringChain(serializer, getPageSession(), stringId);
    }
    else
    {
      serializer.writeStringBytes(data, pos, pluginNameLength);
    }
    pos += pluginNameLength;
    
    assert pos < end;
    int pluginFactoryClassNameLength = readVarInt(data, pos);
    pos += varIntSize(pluginFactoryClassNameLength);
    assert pos <= end;
    if (data[pos] == 0 && pluginFactoryClassNameLength > 0)
    {
      assert pluginFactoryClassNameLength == 8;
      long stringId = readReferenceId(data, pos);
      writeStringChain(serializer, getPageSession(), stringId);
    }
    else
    {
      serializer.writeStringBytes(data, pos, pluginFactoryClassNameLength);
    }
    pos += pluginFactoryClassNameLength;
    
    // When the list head is present, its varlong is consumed here. A RefSerializeContinuation for
    // its target is then placed in front of the continuation that resumes at pos. Otherwise pos
    // already points at the containing index.
    if ((data[start + 1] & 0x40) == 0)
    {
      long encoded = readVarLong(data, pos);
      pos += varLongSize(encoded);
      long diff = zigzagDecode(encoded);
      long id = getOid() + diff;
      Page idPage = loadPage(id);
      int idSlot = toSlot(id);
      SlotPointer keyType = SlotPointer.slotRef(idPage, idSlot);
      // The continuation carries the page, the record bounds and the position of the next field,
      // so the remaining references are read from the same bytes later.
      stack = new SerializerContinuationKeyTypeListHead(slotPage, start, end, pos, stack);
      stack = new RefSerializeContinuation(keyType, stack);
    }
    else
    {
      stack = new SerializerContinuationKeyTypeListHead(slotPage, start, end, pos, stack);
    }
    return stack;
  }
  
  /**
   * Rebuilds a record in the field order serializeValue wrote. It reserves a byte per field (the
   * list head and permissions only when present), copies the flag bytes, binds this object to the
   * new slot, and sets the key type and strings through the normal writers, which grow each field
   * to its real size. The references follow through the continuation chain.
   */
  @Override
  public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack)
    throws IOException
  {
    String segmentId = deserializer.readString();
    Segment segment = deserializer.findSegment(segmentId);
    
    // Both header bytes are read before any field, since they decide which reference fields exist.
    int flagCount = 2;
    byte[] flags = new byte[flagCount];
    for (int i = 0; i < flagCount; i++) {
      flags[i] = deserializer.readByte();
    }
    
    AbstractSession session = deserializer.getSession();
    
    // one byte per field as initial size; fields grow as they are set
    int len = 2;
    len++;
    len++;
    len++;
    len++;
    if ((flags[1] & 0x40) == 0)
    {
      len++;
    }
    len++;
    // Example: with both absence bits clear len is 9; with both set it is 7.
    if ((flags[1] & 0x80) == 0)
    {
      len++;
    }
    
    int pageType = 3;
    Page page = session.newSegmentPage(segment, pageType);
    int slot = 0;
    byte[] data = createOwnerPage(page, len, 10);
    int offset = slotOffset(data, slot);
    int start = Page.readShort(data, offset);
    for (int i = 0; i < flagCount; i++) {
      data[start + i] = flags[i];
    }
    
    // reposition has to come before the writers, because they locate the record through getPage
    // and getSlot.
    reposition(page, slot);
    
    // The object is registered before its fields and references are read.
    deserializer.registerObject(this);
    
    int keyType = deserializer.readInt();
    setInt(keyType);
    
    String nameOnPlugin = deserializer.readString();
    setNameOnPlugin(nameOnPlugin);
    
    String pluginName = deserializer.readString();
    setPluginName(pluginName);
    
    String pluginFactoryClassName = deserializer.readString();
    setPluginFactoryClassName(pluginFactoryClassName);
    
    if ((flags[1] & 0x40) == 0)
    {
      // A type byte of Byte.MIN_VALUE means a null reference. Any other value becomes the type of
      // a placeholder SlotPointer with no page yet, which RefDeserializeContinuation fills before
      // the list-head continuation stores it.
      int type = deserializer.readByte();
      if (type == Byte.MIN_VALUE)
      {
        stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
      }
      else
      {
        SlotPointer keyTypeHead = SlotPointer.slotRef((Page) null, 0, type);
        stack = new DeserializerContinuationKeyTypeListHead(keyTypeHead, flags, stack);
        stack = new RefDeserializeContinuation(keyTypeHead, stack);
      }
    }
    else
    {
      // Even without a list head the continuation is pushed, so the containing index and
      // permissions are still read in order.
      stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
    }
    return stack;
  }
  
  /**
   * Marks this object's pages, then passes each reference (list head, containing index,
   * permissions; any may be null) to collectObject before collectTodo processes the queue.
   */
  @Override
  public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
  {
    collectUsedPages(seen);
    SlotPointer keyType = readKeyTypeInternal();
    collectObject(seen, todo, keyType);
    PersistentIndex containingIndex = readContainingIndexInternal();
    collectObject(seen, todo, containingIndex);
    SlotEntry permissions = getPermissionList();
    collectObject(seen, todo, permissions);
    collectTodo(seen, todo);
  }
  
  /**
   * Last deserialization step: stores the permissions if one was read, then reads the extra data
   * and metadata and ends the object.
   */
  private class DeserializerContinuationPermissionsInternal
    extends DeserializeStack
  {
    private final SlotEntry permissions;
    private final byte[] flags;
    
    public DeserializerContinuationPermissionsInternal(SlotEntry value, byte[] flags, DeserializeStack stack)
    {
      super(stack);
      this.permissions = value;
      this.flags = flags;
    }
    
    @Override
    public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack)
      throws IOException
    {
      // A null here covers both an absent field and a null reference, and leaves the permissions
      // unset.
      if (this.permissions != null) {
        PluginRecord.this.applyPermissions(this.permissions);
      }
      PluginRecord.this.deserializeExtra(deserializer);
      PluginRecord.this.deserializeMetadata(deserializer);
      deserializer.endObject();
      return stack;
    }
  }
  
  /**
   * Stores the containing index if one was read, then reads the permissions type byte only when
   * 0x80 is clear, pushing the final step either way.
   */
  private class DeserializerContinuationContainingIndex
    extends DeserializeStack
  {
    private final PersistentIndex containingIndex;
    private final byte[] flags;
    
    public DeserializerContinuationContainingIndex(PersistentIndex value, byte[] flags, DeserializeStack stack)
    {
      super(stack);
      this.containingIndex = value;
      this.flags = flags;
    }
    
    @Override
    public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack)
      throws IOException
    {
      if (this.containingIndex != null) {
        // Uses the internal setter, so the page is not unlocked during deserialization.
        PluginRecord.this.setContainingIndexInternal(this.containingIndex);
      }
      if ((this.flags[1] & 0x80) == 0)
      {
        int type = deserializer.readByte();
        if (type == Byte.MIN_VALUE)
        {
          stack = new DeserializerContinuationPermissionsInternal(null, this.flags, stack);
        }
        else
        {
          // A placeholder entry with no page, carrying only the type byte; the
          // RefDeserializeContinuation pushed above it fills it in.
          SlotEntry permissions = SlotEntry.create((Page) null, 0, type);
          stack = new DeserializerContinuationPermissionsInternal(permissions, this.flags, stack);
          stack = new RefDeserializeContinuation(permissions, stack);
        }
      }
      else
      {
        stack = new DeserializerContinuationPermissionsInternal(null, this.flags, stack);
      }
      return stack;
    }
  }
  
  /**
   * Stores the list head if one was read, then always reads the containing-index type byte,
   * because that field exists in every record.
   */
  private class DeserializerContinuationKeyTypeListHead
    extends DeserializeStack
  {
    private final SlotPointer keyType;
    private final byte[] flags;
    
    public DeserializerContinuationKeyTypeListHead(SlotPointer value, byte[] flags, DeserializeStack stack)
    {
      super(stack);
      this.keyType = value;
      this.flags = flags;
    }
    
    @Override
    public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack)
      throws IOException
    {
      if (this.keyType != null) {
        PluginRecord.this.setKeyTypeInternal(this.keyType);
      }
      int type = deserializer.readByte();
      if (type == Byte.MIN_VALUE)
      {
        stack = new DeserializerContinuationContainingIndex(null, this.flags, stack);
      }
      else
      {
        // A placeholder index with no page; RefDeserializeContinuation fills it before the next
        // step stores it.
        PersistentIndex containingIndex = PersistentIndex.create(null, 0, type);
        stack = new DeserializerContinuationContainingIndex(containingIndex, this.flags, stack);
        stack = new RefDeserializeContinuation(containingIndex, stack);
      }
      return stack;
    }
  }
  
  /**
   * Final serialization stage: writes the extra data and metadata once every reference has been
   * handled.
   */
  private class SerializerContinuationPermissionsInternal
    extends SlotSerializeContinuation
  {
    public SerializerContinuationPermissionsInternal(Page slotPage, int start, int end, int pos, ChainedStage next)
    {
      super(slotPage, start, end, pos, next);
    }
    
    @Override
    public ChainedStage process(Serializer serializer, ChainedStage stack)
      throws IOException
    {
      this.page.getData();
      PluginRecord.this.serializeExtra(serializer);
      PluginRecord.this.serializeMetadata(serializer);
      return stack;
    }
  }
  
  /**
   * Reads the permissions varlong at freeSpace when 0x80 is clear, advances past it, and queues
   * the referenced entry ahead of the final stage.
   */
  private class SerializerContinuationContainingIndex
    extends SlotSerializeContinuation
  {
    public SerializerContinuationContainingIndex(Page slotPage, int start, int end, int pos, ChainedStage next)
    {
      super(slotPage, start, end, pos, next);
    }
    
    @Override
    public ChainedStage process(Serializer serializer, ChainedStage stack)
      throws IOException
    {
      byte[] data = this.page.getData();
      if ((data[this.start + 1] & 0x80) == 0)
      {
        long encoded = PluginRecord.readVarLong(data, this.freeSpace);
        this.freeSpace += PluginRecord.varLongSize(encoded);
        long diff = PluginRecord.zigzagDecode(encoded);
        long id = PluginRecord.this.getOid() + diff;
        Page idPage = PluginRecord.this.loadPage(id);
        int idSlot = PersistentNode.toSlot(id);
        SlotEntry permissions = SlotEntry.load(idPage, idSlot);
        stack = new SerializerContinuationPermissionsInternal(this.page, this.start, this.end, this.freeSpace, stack);
        stack = new RefSerializeContinuation(permissions, stack);
      }
      else
      {
        stack = new SerializerContinuationPermissionsInternal(this.page, this.start, this.end, this.freeSpace, stack);
      }
      return stack;
    }
  }
  
  /**
   * Runs after the list head, if any, has been written. It decodes the containing-index varlong at
   * freeSpace, with 0 meaning null, and queues it ahead of the permissions stage.
   */
  private class SerializerContinuationKeyTypeListHead
    extends SlotSerializeContinuation
  {
    public SerializerContinuationKeyTypeListHead(Page slotPage, int start, int end, int pos, ChainedStage next)
    {
      super(slotPage, start, end, pos, next);
    }
    
    @Override
    public ChainedStage process(Serializer serializer, ChainedStage stack)
      throws IOException
    {
      byte[] data = this.page.getData();
      long encoded = PluginRecord.readVarLong(data, this.freeSpace);
      this.freeSpace += PluginRecord.varLongSize(encoded);
      PersistentIndex containingIndex;
      if (encoded == 0L)
      {
        containingIndex = null;
      }
      else
      {
        long diff = PluginRecord.zigzagDecode(encoded);
        long id = PluginRecord.this.getOid() + diff;
        Page idPage = PluginRecord.this.loadPage(id);
        int idSlot = PersistentNode.toSlot(id);
        containingIndex = PersistentIndex.load(idPage, idSlot);
      }
      stack = new SerializerContinuationContainingIndex(this.page, this.start, this.end, this.freeSpace, stack);
      // The reference continuation is pushed even when containingIndex is null, matching the type
      // byte the deserializer always reads for this field.
      stack = new RefSerializeContinuation(containingIndex, stack);
      return stack;
    }
  }
}
