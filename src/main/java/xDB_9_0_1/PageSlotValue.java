/*
 * Stores one persistent record in a page slot: a flag byte, an optional reference to another slot,
 * and a string. The first byte doubles as a marker: the values -128 and -127 turn the slot into a
 * forwarding stub, and the 0x40 bit marks the reference as null. A present reference is kept as a
 * zigzag varlong of the target oid minus this oid. A string whose encoding exceeds half a page is
 * replaced by an 8-byte id of a separately stored chain, recognised by a leading zero byte. Every
 * accessor first locates the slot bytes, follows one forwarding hop, then parses from there.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class PageSlotValue extends PersistentNode {
	public PageSlotValue(Page page, int slot) {
		super(page, slot);
	}
	public static PageSlotRef forSlot(Page aPage, int aSlot) {
		return new PageSlotRef(aPage, aSlot);
	}
	public static PageSlotRef forSlotTyped(Page aPage, int aSlot, int aType) {
		return new PageSlotRef(aPage, aSlot);
	}
	/**
	 * Allocates a fresh record in the owner's space with the reference null and the id stored
	 * inline, or stored as an 8-byte id when its encoded length passes half the session page size;
	 * with a 4096-byte page, a 3000-byte encoding takes the 8-byte path, giving a 9-byte record.
	 */
	public static PageSlotRef create(Library owner, String Id) {
		AbstractSession session = owner.getPageSession();
		int len = 1;
		int offsetNext = len;
		int offsetId = len;
		int lengthId = 0;
		boolean bigId = false;
		lengthId = Page.encodedLength(Id);
		if (lengthId > session.getPageSize()/2) {
			bigId = true;
			lengthId = 8;
		}
		len += lengthId;
		long ps = allocateSpace(session, owner.getPageId(), len);
		Page page = pageOf(session, ps);
		int slot = toSlot(ps);
		byte[] data = page.getWritableData();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);

		data[start] = (byte)'?';
		// The null bit is set because no reference bytes were reserved, so offsetId is 1, directly
		// after the flag byte.
		data[start] |= (byte)0x40;
		if (bigId) {
			long ownerId = owner.getPageId();
			long stringId = storeString(session, ownerId, Id);
			// storing the string may move this object, so reload the page data
			data = page.getWritableData();
			writeReferenceId(data, start + offsetId, stringId);
		} else {
			Page.writeString(data, start + offsetId, Id);
		}
		return new PageSlotRef(page, slot);
	}


	/**
	 * Flushes the session before reading, locates the slot and follows a forwarding stub once:
	 * -128 carries a zigzag varlong offset from this oid, while -127 defers to getForwardOid.
	 * Returns null when the 0x40 bit is set; otherwise it adds the decoded difference to this oid,
	 * so a stored difference of 3 on oid 1000 yields a reference to oid 1003.
	 */
	private PageSlotRef resolveReference() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset-2);
		// A slot whose end offset is not past its start has no flag byte to read, so it is
		// reported as error 104.
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps =
				(data[start] == -128)
				? getOid() + zigzagDecode(readVarLong(data, start+1))
				:  getForwardOid()
				;
			slotpage = loadPage(refps);
			data = slotpage.getData();
			slot = toSlot(refps);
			assert(slot < Page.readShort(data, 27/*nextSlot*/)):slot;
			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset-2);
			assert(end > start);
		}

		if ((data[start] & (byte)0x40) != 0)// is null
			return null;
		int fieldStart = start; fieldStart++;
		assert(fieldStart < end);
		long encoded = readVarLong(data, fieldStart);
		long diff = zigzagDecode(encoded);
		long id = getOid()+diff;
		Page idpage = loadPage(id);
		int idslot = toSlot(id);

		return PageSlotRef.forSlot(idpage, idslot);
	}

	/**
	 * Locks the page before resolving; setReference is the writing counterpart and unlocks first.
	 */
	public PageSlotRef getReference() {
		lockPage();
		return resolveReference();
	}


	private PageSlotRef loadReference() {
		return resolveReference();
	}

	/**
	 * Rewrites the reference field in place, growing or shrinking the record so the string that
	 * follows stays contiguous. The old field length is known only when the null bit was clear;
	 * when it was set, the bit is cleared and the new field starts right after the flag byte.
	 */
	private void writeReference(PageSlotRef value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getWritableData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps =
				(data[start] == -128)
				? getOid() + zigzagDecode(readVarLong(data, start+1))
				:  getForwardOid()
				;
			slotpage = loadPage(refps);
			data = slotpage.getWritableData();
			slot = toSlot(refps);
			assert(slot < Page.readShort(data, 27/*nextSlot*/)):slot;
			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset-2);
			assert(end > start);
		}
		int oldlen = 0;
		int fo = 0;
		if ((data[start] & (byte)0x40) != 0)// is null
			data[start] &= ~(byte)0x40;
		else {
			int fieldStart = start; fieldStart++;
			fo = fieldStart;
			assert(fo < end);
			oldlen = varLongLengthAt(data, fo);
		}
		// Storing null sets the bit again and drops the old varlong bytes, leaving the string
		// directly after the flag byte.
		if (value == null) {
			int fieldStart = start;
			data[fieldStart] |= (byte)0x40;
			if(oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
			return;
		}
		long diff = value.getOid() - getOid();
		// A zero difference would mean a reference to this record itself, which the assertion
		// rejects.
		assert(diff != 0): diff;
		long d = zigzagEncode(diff);
		if(fo == 0) { fo = start+1; }


		// Only the length difference is inserted or removed at the field start; for example, an
		// old 1-byte varlong replaced by a 2-byte one inserts one byte.
		int len = varLongSize(d);
		if(len < oldlen)
			 removeBytes(data, slot, fo, oldlen-len);
		else if (len > oldlen) {
			// When insertBytes returns true, the record is located again, including any forwarding
			// hop, and the field offset is rebuilt from its saved distance to the flag byte
			// instead of reusing the earlier offsets.
			if (insertBytes(data, slot, fo, len - oldlen)) {
				int relative = fo-start;
				slotpage = getPage();
				data = slotpage.getWritableData();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readShort(data, offset);
				end = Page.readShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps =
						(data[start] == -128)
						? getOid() + zigzagDecode(readVarLong(data, start+1))
						:  getForwardOid()
						;
					slotpage = loadPage(refps);
					data = slotpage.getWritableData();
					slot = toSlot(refps);
					assert(slot < Page.readShort(data, 27/*nextSlot*/)):slot;
					offset = slotOffset(data, slot);
					start = Page.readShort(data, offset);
					end = Page.readShort(data, offset-2);
					assert(end > start);
				}
				fo = start+relative;
			}
		}

		writeVarLong(data, fo, d);
			}
	public void setReference(PageSlotRef value) {
		unlockPage();
		writeReference(value);
		}

	private void assignReference(PageSlotRef value) {
		writeReference(value);
		}


	/**
	 * Skips the flag byte and, when the reference is present, its varlong, then takes everything
	 * up to the slot end as the string. A leading zero byte in a non-empty remainder marks an
	 * 8-byte id resolved through readString(session, id); otherwise the bytes are decoded inline.
	 */
	private String readString() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps =
				(data[start] == -128)
				? getOid() + zigzagDecode(readVarLong(data, start+1))
				:  getForwardOid()
				;
			slotpage = loadPage(refps);
			data = slotpage.getData();
			slot = toSlot(refps);
			assert(slot < Page.readShort(data, 27/*nextSlot*/)):slot;
			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset-2);
			assert(end > start);
		}

		int fieldStart = start; fieldStart++;
		if ((data[start] & (byte)0x40) == 0)// not null
		{
			fieldStart += varLongLengthAt(data, fieldStart);
		}
		int stringend = end;
		assert(fieldStart <= end);
		assert(stringend <= end);
		if (data[fieldStart] == 0 && stringend > fieldStart) {
			assert(stringend-fieldStart == 8);
			long stringId = readReferenceId(data, fieldStart);
			return readString(getPageSession(), stringId);
		}
		else
			return Page.readString(data, fieldStart, stringend);
	}

	public String getId() {
		lockPage();
		return readString();
	}

	/**
	 * Replaces the string after the reference field, treating the whole rest of the slot as the
	 * old string, so oldlen includes an 8-byte id when one is there; wasBigString keeps that id so
	 * the old chain can be updated or freed.
	 */
	private void writeString(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getWritableData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps =
				(data[start] == -128)
				? getOid() + zigzagDecode(readVarLong(data, start+1))
				:  getForwardOid()
				;
			slotpage = loadPage(refps);
			data = slotpage.getWritableData();
			slot = toSlot(refps);
			assert(slot < Page.readShort(data, 27/*nextSlot*/)):slot;
			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset-2);
			assert(end > start);
		}
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		{
			int fieldStart = start; fieldStart++;
			if ((data[start] & (byte)0x40) == 0)// not null
			{
				fieldStart += varLongLengthAt(data, fieldStart);
			}
			fo = fieldStart;
		}
		{
			int stringlength = end - fo;
			int stringstart = fo;
			oldlen = stringlength;
			assert(stringlength >= 0);
			assert(stringstart <= end);
			if (data[stringstart] == 0 && stringlength > 0) {
				assert(stringlength == 8):stringlength;
				wasBigString = readReferenceId(data, stringstart);
			}
		}

		// The same half-page threshold as in create decides between inline bytes and an 8-byte id.
		int len = Page.encodedLength(value);
		boolean bigString = false;
		if (len > getPageSize() / 2) {
			bigString = true;
			len = 8;
		}

		if(len < oldlen)
			 removeBytes(data, slot, fo, oldlen-len);
		else if (len > oldlen) {
			// A record that moved is located again the same way as in writeReference before the
			// string offset is reused.
			if (insertBytes(data, slot, fo, len - oldlen)) {
				int relative = fo-start;
				slotpage = getPage();
				data = slotpage.getWritableData();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readShort(data, offset);
				end = Page.readShort(data, offset-2);
				if (end <= start)
					throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps =
						(data[start] == -128)
						? getOid() + zigzagDecode(readVarLong(data, start+1))
						:  getForwardOid()
						;
					slotpage = loadPage(refps);
					data = slotpage.getWritableData();
					slot = toSlot(refps);
					assert(slot < Page.readShort(data, 27/*nextSlot*/)):slot;
					offset = slotOffset(data, slot);
					start = Page.readShort(data, offset);
					end = Page.readShort(data, offset-2);
					assert(end > start);
				}
				fo = start+relative;
			}
		}

		// Four cases: big to big updates the existing chain and keeps its id bytes; small to big
		// stores a new chain and writes its id; big to small frees the old chain before writing
		// inline; small to small writes inline.
		if (bigString) {
			if (wasBigString != 0) {
				updateString(getPageSession(), getOwnerId(), wasBigString, value);
			}
			else {
				long stringId = storeString(getPageSession(), getOwnerId(), value);
				writeReferenceId(slotpage.getWritableData(), fo, stringId);
			}
		} else {
			if (wasBigString != 0) {
				freeStringChain(getPageSession(), getOwnerId(), wasBigString);
				// Fetched again after the chain is freed, matching the reload create performs
				// after storing a string.
				data = slotpage.getWritableData();
			}
			Page.writeString(data, fo, value);
		}
	}

	private void writeStringValue(String value) {
		writeString(value);
	}

 /**
  * Before the slot is released, parses past the flag byte and any reference varlong and, when the
  * string is an out-of-line id, frees its chain; an inline string needs nothing.
  */
 @Override
	public void beforeFree() {
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps =
				(data[start] == -128)
				? getOid() + zigzagDecode(readVarLong(data, start+1))
				:  getForwardOid()
				;
			slotpage = loadPage(refps);
			data = slotpage.getData();
			slot = toSlot(refps);
			assert(slot < Page.readShort(data, 27/*nextSlot*/)):slot;
			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset-2);
			assert(end > start);
		}

		int fieldStart = start+1;
		if ((data[start] & (byte)0x40) == 0)// not null
		{
			fieldStart += varLongLengthAt(data, fieldStart);
		}
		int stringstart = fieldStart;
		int stringlength = end-stringstart;

		assert(stringstart <= end);
		if (data[stringstart] == 0 && stringlength > 0) {
			assert(stringlength == 8):stringlength;
			long stringId = readReferenceId(data, stringstart);
			freeStringChain(getPageSession(), getOwnerId(), stringId);
		}
	}


	/**
	 * Prepares the original page for cloning, then takes the page with the same id from the target
	 * session and points at the same slot there.
	 */
	@Override
	public PageSlotRef cloneFor(AbstractSession session) {
		Page origPage = this.getPage();
		origPage.prepareClone();
		Page clonePage = session.getPage(origPage.getPageId());
		return new PageSlotRef(clonePage, this.getSlot());
	}

 /**
  * Writes the flag byte directly and returns a continuation chain instead of writing the rest.
  * With a reference present, the reference continuation heads the chain, followed by the string
  * continuation starting after the varlong; with a null reference only the string continuation is
  * pushed.
  */
 @Override
	public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps =
				(data[start] == -128)
				? getOid() + zigzagDecode(readVarLong(data, start+1))
				:  getForwardOid()
				;
			slotpage = loadPage(refps);
			data = slotpage.getData();
			slot = toSlot(refps);
			assert(slot < Page.readShort(data, 27/*nextSlot*/)):slot;
			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset-2);
			assert(end > start);
		}

		int fieldStart = start;
		{
			int value = data[fieldStart];
			serializer.writeByte((byte)value);

			fieldStart++;
		}
		if((data[start] & (byte)0x40) == 0) {
			{
				long encoded = readVarLong(data, fieldStart);
				fieldStart += varLongSize(encoded);
				long diff = zigzagDecode(encoded);
				long id = getOid()+diff;
				Page idpage = loadPage(id);
				int idslot = toSlot(id);

				PageSlotRef value = PageSlotRef.forSlot(idpage, idslot);

				stack = new SerializerContinuationNext(slotpage, start, end, fieldStart, stack);
				stack = new RefSerializeContinuation(value, stack);
			}
		} else {
			stack = new SerializerContinuationNext(slotpage, start, end, fieldStart, stack);
		}
		return stack;
	}

 /**
  * Reads the single flag byte, allocates a record of that byte plus one reserved byte when the
  * reference is not null, and repositions this object onto the new slot. A type byte of 0x80 means
  * no referenced value follows; any other type creates a pageless placeholder that the reference
  * continuation fills and the next continuation later assigns.
  */
 @Override
	public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; ++i) {
			flags[i] = deserializer.readByte();
		}

		AbstractSession session = deserializer.getSession();
		int len = 1;
		if((flags[0] & (byte)0x40) == 0) { len += 1; }
		PersistentNode owner = deserializer.getOwner();
		long ps = allocateSpace(session, owner.getPageId(), len);
		Page page = pageOf(session, ps);
		int slot = toSlot(ps);
		byte[] data = page.getWritableData();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		for (int i = 0; i < numflags; ++i) data[start+i] = flags[i];
		reposition(page, slot);

		if((flags[0] & (byte)0x40) == 0) {
			{
				int type = deserializer.readByte();
				if (type == (byte)0x80) {
					stack = new DeserializerContinuationNext(null, flags, stack);
				}
				else {
					// placeholder for the referenced value
					PageSlotRef value = PageSlotRef.forSlotTyped(null, 0, type);
					stack = new DeserializerContinuationNext(value, flags, stack);
					stack = new RefDeserializeContinuation(value, stack);
				}
			}
		} else {
			stack = new DeserializerContinuationNext(null, flags, stack);
		}
		return stack;
	}

	/**
	 * Resolves the stored reference, hands it to collectObject with the seen set, then drains
	 * pending work through collectTodo.
	 */
	@Override
	public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
		PageSlotRef object = loadReference();
		collectObject(seen, todo, object);
		collectTodo(seen, todo);
	}


	/**
	 * Emits the string part of a record: freeSpace marks where the string starts, an 8-byte id is
	 * expanded by streaming its chain, inline bytes are copied as they are, and extra data from
	 * the outer object follows.
	 */
	private class SerializerContinuationNext extends SlotSerializeContinuation {
		public SerializerContinuationNext(Page slotpage, int start, int end, int fs, ChainedStage next) {
			super(slotpage, start, end, fs, next);
		}

 @Override
		public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException {

			byte[] data = page.getData();
			int len = end - freeSpace;
			assert(freeSpace <= end);
			if (data[freeSpace] == 0 && len > 0) {
				assert(len == 8);
				long stringId = PageSlotValue.readStringId(data, freeSpace);
				PageSlotValue.writeBigString(serializer, PageSlotValue.this.getPageSession(), stringId);
			} else {
				serializer.writeBytes(data, freeSpace, len);
			}
			freeSpace += len;
			PageSlotValue.this.serializeExtra(serializer);
			return stack;
		}


	}


	/**
	 * Finishes deserialisation after any referenced value has been read: assigns the placeholder
	 * reference when there is one, then reads and stores the string and any extra data, in the
	 * order serializeValue emitted them.
	 */
	private class DeserializerContinuationNext extends DeserializeStack {
		private final PageSlotRef pendingValue;
		private final byte[] flagBytes;

		public DeserializerContinuationNext(PageSlotRef value, byte[] flags, DeserializeStack stack) {
			super(stack);
			pendingValue = value;
			flagBytes = flags;
		}

 @Override
		public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
			// assign the deserialized reference and string value
			if (pendingValue != null)
				assignReference(pendingValue);
			String value = deserializer.readString();
			writeStringValue(value);
			PageSlotValue.this.deserializeExtra(deserializer);
			return stack;
		}

	}

	/**
	 * Static entry points the serializer continuation uses to read an out-of-line string id and
	 * stream its chain.
	 */
	public static long readStringId(byte[] data, int offset) {
		return PageSlotValue.readReferenceId(data, offset);
	}

	public static void writeBigString(Serializer serializer, AbstractSession session, long stringId) throws IOException {
		writeStringChain(serializer, session, stringId);
	}

}
