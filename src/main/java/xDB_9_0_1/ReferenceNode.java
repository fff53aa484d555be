/*
 * Stores a persistent node whose slot holds a flag byte, then up to two zigzag-encoded
 * variable-length offsets measured from this node's own id. The first offset links to the next
 * Reference and is present only while flag bit 0x40 is clear; the second links to a SlotNode
 * value, where 0 means none. Every accessor first finds the slot and follows a forwarding record
 * when the flag byte is -128 or -127. Writers then resize the slot in place so that each offset
 * fits. Serialization and deserialization push continuation stages for the flag, the next link,
 * the value link and the extra data. collectReachable visits both links.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for reference nodes.
 *
 * @see Reference
 */
abstract public class ReferenceNode
  extends TreeElement<SlotNode> {

  public ReferenceNode(Page page,int slot) {
    super(page,slot);
  }

  public static Reference create(Page page,int slot) {
    return new Reference(page,slot);
  }

  public static Reference createTyped(Page page,int slot,int type) {
    return new Reference(page,slot);
  }

  /**
   * Allocates storage in the persistent store and returns newly created object.
   */
  public static Reference allocate(LibraryNode owner) {
    AbstractSession session = owner.getSession();
    int len = 1;
    int offsetNext = len;
    int offsetVersionLabel = len;
    len++;
    // Two bytes are reserved: the flag byte and one byte after it; no next-offset bytes are needed
    // because the reference starts out marked absent.
    long ps = allocateSpace(session,owner.getPageId(),len);
    Page page = pageOf(session,ps);
    int slot = toSlot(ps);
    byte[] data = page.getWritableData();
    int offset = slotOffset(data,slot);
    int start = Page.readShort(data,offset);
    data[start] = 63;
    // bit 0x40 of the flag byte marks an absent reference
    data[start] |= 0x40;
    return new Reference(page,slot);
  }

  private Reference readReference() {
    flushSession();
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data,slot);
    // start and end bound the slot's bytes; the end entry sits two bytes before the start entry in
    // the page's slot directory, and an empty or inverted range throws.
    int start = Page.readShort(data,offset), end = Page.readShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,getClass().getName()+'('+getPageId()+", "+getSlot()+')');
    int flagByte;
    // A flag byte of -128 stores the target as a relative varlong right after the flag; -127 takes
    // the target from getForwardOid. Both cases then reread start and end on the target page.
    if ((flagByte = data[start])<=-127) {
      // the slot forwards to the node's actual location
      long refps = flagByte==-128?
        getOid()+zigzagDecode(readVarLong(data,start+1)):
        getForwardOid();
      slotpage = loadPage(refps);
      data = slotpage.getData();
      slot = toSlot(refps);
      assert slot<Page.readShort(data,27):slot; /* The pageId of the node pointed to must have a valid slot on its page. */
      offset = slotOffset(data,slot);
      start = Page.readShort(data,offset); end = Page.readShort(data,offset-2);
      assert end>start;
    }
    if ((data[start]&0x40)!=0) {
      return null;
    }
    int fs = start;
    fs++;
    assert fs<end;
    // Example: a stored varlong of 3 zigzag-decodes to -2, so with an own oid of 1000 the next
    // reference is the node at 998.
    long d = readVarLong(data,fs);
    long diff = zigzagDecode(d);
    long id = getOid()+diff;
    Page idpage = loadPage(id);
    int idslot = toSlot(id);
    return Reference.create(idpage,idslot);
  }

  public Reference getNext() {
    lockPage();
    return readReference();
  }

  private Reference peekReference() {
    return readReference();
  }

  private void writeReference(Reference value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data,slot);
    int start = Page.readShort(data,offset), end = Page.readShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,getClass().getName()+'('+getPageId()+", "+getSlot()+')');
    int flagByte;
    if ((flagByte = data[start])<=-127) {
      long refps = flagByte==-128?
        getOid()+zigzagDecode(readVarLong(data,start+1)):
        getForwardOid();
      slotpage = loadPage(refps);
      data = slotpage.getWritableData();
      slot = toSlot(refps);
      assert slot<Page.readShort(data,27):slot; /* The pageId of the node pointed to must have a valid slot on its page. */
      offset = slotOffset(data,slot);
      start = Page.readShort(data,offset); end = Page.readShort(data,offset-2);
      assert end>start;
    }
    int oldlen = 0;
    int fo = 0;
    // When the reference was absent, clearing the bit leaves oldlen and fo at 0, so the new offset
    // is inserted after the flag further down.
    if ((data[start]&0x40)!=0) {
      data[start] &= ~0x40;
    }
    else {
      int fs = start;
      fs++;
      fo = fs;
      assert fo<end;
      oldlen = varLongLengthAt(data,fo);
    }
    // null sets the absent bit again and removes the old offset bytes, so the value offset
    // directly follows the flag, which is the layout readValue expects.
    if (value==null) {
      int fs = start;
      data[fs] |= 0x40;
      if (oldlen!=0) removeBytes(data,slot,fo,oldlen);
      return;
    }
    // The assertion rules out a zero diff; the value offset uses 0 for null, and the reference
    // offset keeps the same rule.
    long diff = value.getOid() - getOid();
    assert diff!=0:diff;
    long d = zigzagEncode(diff);
    if (fo==0) {
      int fs = start;
      fs++;
      fo = fs;
    }
    // Example: replacing a 1-byte offset with a 2-byte one inserts one byte at fo, and going from
    // 2 to 1 removes one byte, so the value offset after it stays adjacent.
    int len = varLongSize(d);
    if (len<oldlen)       removeBytes(data,slot,fo,oldlen-len);
    else if (len>oldlen && insertBytes(data,slot,fo,len-oldlen)) {
      // the slot may have moved; locate it again
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data,slot);
      start = Page.readShort(data,offset); end = Page.readShort(data,offset-2);
      if (end<=start) throw new MinetraException(104,getClass().getName()+'('+getPageId()+", "+getSlot()+')');
      if ((flagByte = data[start])<=-127) {
        long refps = flagByte==-128?
          getOid()+zigzagDecode(readVarLong(data,start+1)):
          getForwardOid();
        slotpage = loadPage(refps);
        data = slotpage.getWritableData();
        slot = toSlot(refps);
        assert slot<Page.readShort(data,27):slot; /* The pageId of the node pointed to must have a valid slot on its page. */
        offset = slotOffset(data,slot);
        start = Page.readShort(data,offset); end = Page.readShort(data,offset-2);
        assert end>start;
      }
      // fo is rebuilt from its distance to the old start, so the offset is written at the same
      // place inside the relocated slot.
      fo = start + relative;
    }
    writeVarLong(data,fo,d);
  }

  public void setNext(TreeElement<SlotNode> value) {
    unlockPage();
    writeReference((Reference) value);
  }

  private void storeReference(Reference value) {
    writeReference(value);
  }

  private SlotNode readValue() {
    flushSession();
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data,slot);
    int start = Page.readShort(data,offset), end = Page.readShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,getClass().getName()+'('+getPageId()+", "+getSlot()+')');
    int flagByte;
    if ((flagByte = data[start])<=-127) {
      long refps = flagByte==-128?
        getOid()+zigzagDecode(readVarLong(data,start+1)):
        getForwardOid();
      slotpage = loadPage(refps);
      data = slotpage.getData();
      slot = toSlot(refps);
      assert slot<Page.readShort(data,27):slot; /* The pageId of the node pointed to must have a valid slot on its page. */
      offset = slotOffset(data,slot);
      start = Page.readShort(data,offset); end = Page.readShort(data,offset-2);
      assert end>start;
    }
    int fs = start;
    fs++;
    // skip the reference offset if one is present
    if ((data[start]&0x40)==0) {
      fs += varLongLengthAt(data,fs);
    }
    assert fs<end;
    long d = readVarLong(data,fs);
    // 0 encodes an absent value, which is why both writers assert a nonzero diff.
    if (d==0) return null;
    long diff = zigzagDecode(d);
    long id = getOid()+diff;
    Page idpage = loadPage(id);
    int idslot = toSlot(id);
    return SlotNode.create(idpage,idslot);
  }

  public SlotNode getValue() {
    lockPage();
    return readValue();
  }

  private SlotNode peekValue() {
    return readValue();
  }

  private void writeValue(SlotNode value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getWritableData();
    int slot = getSlot();
    int offset = slotOffset(data,slot);
    int start = Page.readShort(data,offset), end = Page.readShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,getClass().getName()+'('+getPageId()+", "+getSlot()+')');
    int flagByte;
    if ((flagByte = data[start])<=-127) {
      long refps = flagByte==-128?
        getOid()+zigzagDecode(readVarLong(data,start+1)):
        getForwardOid();
      slotpage = loadPage(refps);
      data = slotpage.getWritableData();
      slot = toSlot(refps);
      assert slot<Page.readShort(data,27):slot; /* The pageId of the node pointed to must have a valid slot on its page. */
      offset = slotOffset(data,slot);
      start = Page.readShort(data,offset); end = Page.readShort(data,offset-2);
      assert end>start;
    }
    int oldlen = 0, fo = 0;
    int fs = start;
    fs++;
    // The next-reference offset is skipped when present, so fo always points at the value offset.
    if ((data[start]&0x40)==0) {
      fs += varLongLengthAt(data,fs);
    }
    fo = fs;
    assert fo<end;
    // The old value length is measured so the slot can be resized to the new encoding before
    // writing.
    oldlen = varLongLengthAt(data,fo);
    long d;
    // null is stored as the encoded 0 that readValue maps back to null.
    if (value==null) d = 0;
    else {
      long diff = value.getOid() - getOid();
      assert diff!=0:diff;
      d = zigzagEncode(diff);
    }
    int len = varLongSize(d);
    if (len<oldlen)       removeBytes(data,slot,fo,oldlen-len);
    else if (len>oldlen && insertBytes(data,slot,fo,len-oldlen)) {
      // the slot may have moved; locate it again
      int relative = fo - start;
      slotpage = getPage();
      data = slotpage.getWritableData();
      slot = getSlot();
      offset = slotOffset(data,slot);
      start = Page.readShort(data,offset); end = Page.readShort(data,offset-2);
      if (end<=start) throw new MinetraException(104,getClass().getName()+'('+getPageId()+", "+getSlot()+')');
      if ((flagByte = data[start])<=-127) {
        long refps = flagByte==-128?
          getOid()+zigzagDecode(readVarLong(data,start+1)):
          getForwardOid();
        slotpage = loadPage(refps);
        data = slotpage.getWritableData();
        slot = toSlot(refps);
        assert slot<Page.readShort(data,27):slot; /* The pageId of the node pointed to must have a valid slot on its page. */
        offset = slotOffset(data,slot);
        start = Page.readShort(data,offset); end = Page.readShort(data,offset-2);
        assert end>start;
      }
      fo = start + relative;
    }
    writeVarLong(data,fo,d);
  }

  public void setValue(SlotNode value) {
    unlockPage();
    writeValue(value);
  }

  private void storeValue(SlotNode value) {
    writeValue(value);
  }

  /**
   * Returns duplicate of node for viewing document with given session.
   */
  @Override
  public Reference cloneFor(AbstractSession session) {
    Page origPage = getPage();
    // prepareClone runs on the original page before the session fetches its own page by the same
    // id; the clone keeps this node's slot index.
    origPage.prepareClone();
    Page clonePage = session.getPage(origPage.getPageId());
    return new Reference(clonePage,getSlot());
  }

  @Override
  public ChainedStage serializeValue(Serializer serializer,ChainedStage stack) throws IOException {
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data,slot), start = Page.readShort(data,offset);
    int end = Page.readShort(data,offset-2);
    if (end<=start) throw new MinetraException(104,getClass().getName()+'('+getPageId()+", "+getSlot()+')');
    int flagByte;
    if ((flagByte = data[start])<=-127) {
      long refps = flagByte==-128?
                                            getOid()+zigzagDecode(readVarLong(data,start+1)):
                                            getForwardOid();
      slotpage = loadPage(refps);
      data = slotpage.getData();
      slot = toSlot(refps);
      assert slot<Page.readShort(data,27):slot; /* The pageId of the node pointed to must have a valid slot on its page. */
      offset = slotOffset(data,slot);
      start = Page.readShort(data,offset);
      end = Page.readShort(data,offset-2);
      assert end>start;
    }
    int fs = start;
    // The raw flag byte is written first, so the reader can tell from bit 0x40 whether a
    // next-reference stage follows.
    int value = data[fs];
    serializer.writeByte((byte)value);
    fs++;
    // With a next reference, its stage goes on top of the value stage, so the referenced node is
    // handled before the value offset is read; fs has already moved past the next offset.
    if ((data[start]&0x40)==0) {
      long d = readVarLong(data,fs);
      fs += varLongSize(d);
      long diff = zigzagDecode(d);
      long id = getOid()+diff;
      Page idpage = loadPage(id);
      int idslot = toSlot(id);
      Reference reference = Reference.create(idpage,idslot);
      stack = new SerializerContinuationNext(slotpage,start,end,fs,stack);
      stack = new RefSerializeContinuation(reference,stack);
    }
    else {
      stack = new SerializerContinuationNext(slotpage,start,end,fs,stack);
    }
    return stack;
  }

  /**
   * Final stage: writes the node's extra data once both links have been handled.
   */
  private class SerializerContinuationVersionLabel
    extends SlotSerializeContinuation {
    public SerializerContinuationVersionLabel(Page slotpage,int start,int end,int fs,ChainedStage next) {
      super(slotpage,start,end,fs,next);
    }
    @Override
    public ChainedStage process(Serializer serializer,ChainedStage stack) throws IOException {
      page.getData();
      ReferenceNode.this.serializeExtra(serializer);
      return stack;
    }
  }

  private class SerializerContinuationNext
    extends SlotSerializeContinuation {
    public SerializerContinuationNext(Page slotpage,int start,int end,int fs,ChainedStage next) {
      super(slotpage,start,end,fs,next);
    }
    @Override
    public ChainedStage process(Serializer serializer,ChainedStage stack) throws IOException {
      byte[] data = page.getData();
      // freeSpace starts at the fs position passed in, just after the flag and any next offset,
      // and moves past the value offset.
      long d = ReferenceNode.readLong(data,freeSpace);
      freeSpace += ReferenceNode.encodedLength(d);
      SlotNode value;
      // A stored 0 means no value; a reference stage is still pushed, but with a null node.
      if (d==0) value = null;
      else {
        long diff = ReferenceNode.decodeOffset(d);
        long id = ReferenceNode.this.getOid()+diff;
        Page idpage = ReferenceNode.loadPageOf(ReferenceNode.this,id);
        int idslot = PersistentNode.toSlot(id);
        value = SlotNode.create(idpage,idslot);
      }
      // The extra-data stage is pushed under the value's stage, so extra data comes after the
      // value.
      stack = new SerializerContinuationVersionLabel(page,start,end,freeSpace,stack);
      stack = new RefSerializeContinuation(value,stack);
      return stack;
    }
  }

  /**
   * Static bridges that give the inner continuation classes the node's encoding and page-loading
   * helpers.
   */
  public static long readLong(byte[] data,int s) {
    return readVarLong(data,s);
  }

  public static int encodedLength(long d) {
    return varLongSize(d);
  }

  public static long decodeOffset(long d) {
    return zigzagDecode(d);
  }

  public static Page loadPageOf(ReferenceNode node,long id) {
    return node.loadPage(id);
  }

  @Override
  public DeserializeStack deserializeValue(Deserializer deserializer,DeserializeStack stack) throws IOException {
    final int numflags = 1;
    byte[] flags = new byte[numflags];
    for (int i=0;i<numflags;i++) flags[i] = deserializer.readByte();
    AbstractSession session = deserializer.getSession();
    int len = 1; // flag byte
    // Slot size: the flag byte, one byte when a next reference follows, and one byte for the value
    // offset; the writers widen these with insertBytes when an encoded offset needs more.
    if ((flags[0]&0x40)==0) len++;
    len++;
    long ps = allocateSpace(session,deserializer.getOwner().getPageId(),len);
    Page page = pageOf(session,ps);
    int slot = toSlot(ps);
    byte[] data = page.getWritableData();
    int offset = slotOffset(data,slot);
    int start = Page.readShort(data,offset);
    for (int i=0;i<numflags;i++) data[start+i] = flags[i];
    // This node is moved onto the new slot, so the later store calls in the continuations write
    // into it.
    reposition(page,slot);
    if ((flags[0]&0x40)==0) {
      int type = deserializer.readByte();
      // A type byte of -128 means no next reference is stored; any other value types a placeholder
      // whose own deserialization stage is pushed above the stage that stores the link.
      if (type==-128) {
        stack = new DeserializerContinuationNext(null,flags,stack);
      }
      else {
        Reference value = Reference.createTyped((Page)null,0,type);
        stack = new DeserializerContinuationNext(value,flags,stack);
        stack = new RefDeserializeContinuation(value,stack);
      }
    }
    else {
      stack = new DeserializerContinuationNext(null,flags,stack);
    }
    return stack;
  }

  private class DeserializerContinuationVersionLabel
    extends DeserializeStack {
    private final SlotNode value;
    private final byte[] flags;
    public DeserializerContinuationVersionLabel(SlotNode value,byte[] flags,DeserializeStack stack) {
      super(stack);
      this.value = value;
      this.flags = flags;
    }
    @Override
    public DeserializeStack resume(Deserializer deserializer,DeserializeStack stack) throws IOException {
      // A null value leaves the slot's value bytes unwritten here before the extra data is read.
      if (value!=null) ReferenceNode.storeValueOf(ReferenceNode.this,value);
      ReferenceNode.this.deserializeExtra(deserializer);
      return stack;
    }
  }

  private class DeserializerContinuationNext
    extends DeserializeStack {
    private final Reference reference;
    private final byte[] flags;
    public DeserializerContinuationNext(Reference value,byte[] flags,DeserializeStack stack) {
      super(stack);
      this.reference = value;
      this.flags = flags;
    }
    @Override
    public DeserializeStack resume(Deserializer deserializer,DeserializeStack stack) throws IOException {
      // The next link is stored before the value is read, so its offset is in place ahead of the
      // value offset, matching the slot layout.
      if (reference!=null) ReferenceNode.storeReferenceOf(ReferenceNode.this,reference);
      // A second type byte follows for the value link, with the same -128 convention for an absent
      // target.
      int type = deserializer.readByte();
      if (type==-128) {
        stack = new DeserializerContinuationVersionLabel(null,flags,stack);
      }
      else {
        SlotNode value = SlotNode.createTyped(null,0,type);
        stack = new DeserializerContinuationVersionLabel(value,flags,stack);
        stack = new RefDeserializeContinuation(value,stack);
      }
      return stack;
    }
  }

  public static void storeReferenceOf(ReferenceNode node,Reference reference) {
    node.storeReference(reference);
  }

  public static void storeValueOf(ReferenceNode node,SlotNode value) {
    node.storeValue(value);
  }

  @Override
  public void collectReachable(Set<Long> seen,Collection<PersistentNode> todo) {
    // The peek readers skip lockPage; null links are passed to collectObject as they are.
    Reference tmpreference = peekReference();
    collectObject(seen,todo,tmpreference);
    SlotNode tmpvalue = peekValue();
    collectObject(seen,todo,tmpvalue);
    collectTodo(seen,todo);
  }

}
