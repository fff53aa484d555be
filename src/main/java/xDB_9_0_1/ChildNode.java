package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Node whose slot holds two flag bytes, then an optional first-child link, then an optional
 * last-child link. Each link is the zigzag-encoded difference between the child's oid and this
 * node's oid, stored as a variable-length long. A link is omitted when its flag says null or, for
 * the first child only, "next node".
 */
public abstract class ChildNode extends StoredNode
{

	public ChildNode(Page page, int slot)
{ super(page, slot); }

	/**
	 * Creates a ChildNode with the given owner and type bits.
	 *
	 * @param owner The document that owns the ChildNode.
	 * @param type The 2-bit type stored in the upper bits of the first flag byte.
	 * @param nodeType The node type stored in the lower 6 bits of the first flag byte.
	 *
	 * @return The created ChildNode.
	 */
	public static ChildNodeImpl create(StoredDocument owner, int type, int nodeType) {
		AbstractSession session = owner.getPageSession();
		// Only the two flag bytes are allocated: both links start as null, so no link bytes are
		// needed until a writer inserts them.
		int fl0 = 2;
		int offsetFirstChildRef = fl0;
		int offsetLastChildRef = fl0;
		// create the node with room for the 2-byte flags field only
		long ps = allocateSpace(session, owner.getPageId(), fl0);

		Page p = pageOf(session, ps);
		int slot = toSlot(ps);
		byte[] b = p.getWritableData();
		int offset = slotOffset(b, slot);
		int i = Page.readShort(b, offset);

		// set the flags
		b[i] = 0;
		// Only the low 2 bits of type and the low 6 bits of nodeType are kept, so neither can
		// overwrite the other. For example, type 1 with nodeType 5 gives 0x45.
		b[i] |= (type&0x3)
			 << 6;

		b[i] |= (nodeType&0x3f)
			 << 0;

		// second flag byte: 0x40 = first child is null, 0x10 = last child is null
		b[i + 1] = 15
			| 0x40
			| 0x10;

		return new ChildNodeImpl(p, slot);
	}

	public StoredDocument getParent() {
		long id = getOwnerId();
		Page p = getPageSession().getPage(id);

		// The owning document is always loaded from slot 0 of the owner's page.
		return StoredDocument.loadDocument(p, 0);
	}

	/**
	 * Returns the first child of this ChildNode.
	 *
	 *
	 * @return The first child of this ChildNode, or null if this ChildNode has no children.
	 *
	 */
	private StoredNode readFirstChild() {
		this.flushSession();

		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset - 2);

		// A slot whose end is not past its start has no flag bytes to read, so error 104 is
		// raised, naming the node by page id and slot.
		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + this.getPageId() + ", " + getSlot() + ")");
		}

		// A byte ranges from -128 to 127, so this matches only the two forward-reference markers.
		if (data[start] <= -127) {
			// the slot holds a forward reference to the node's data:
			// -128 is a relative reference, -127 a forward oid
			long refps;

			if (data[start] == -128) {
				refps = getOid() + zigzagDecode(readVarLong(data, start + 1));
			}
			else {
				refps = getForwardOid();
			}

			slotpage = loadPage(refps);
			data = slotpage.getData();
			slot = toSlot(refps);
			// The short at offset 27 of the page bounds the valid slot numbers.
			assert slot < Page.readShort(data, 27) : slot;

			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset - 2);

			assert end > start;
		}

		// 0x40: first child is null
		if ((data[start + 1] & 0x40) != 0) {
			return null;
		}

		long diff;
		// 0x20: first child is the next node
		if ((data[start + 1] & 0x20) != 0) {
			// This flag saves the link bytes when the first child's oid is exactly this node's oid
			// plus one.
			diff = 1;
		}
		else {
			int fs = start;
			// skip past flags
			fs += 2;
			assert fs<end;
			// read child link
			long raw = readVarLong(data, fs);
			// The link is relative to this node's oid. A stored 10 decodes to +5 and a stored 5
			// decodes to -3.
			diff = zigzagDecode(raw);
		}
		long id = this.getOid() + diff;

		// load the page that contains the first child
		Page p = loadPage(id);
		int slot2 = toSlot(id);

		return StoredNode.load(p, slot2);
	}

	public StoredNode getFirstChild()
	{
		lockPage();
		return readFirstChild();
	}

	/**
	 * Used by collectReachable so that reading does not call lockPage.
	 */
	private StoredNode readFirstChildUnlocked() {
		return readFirstChild();
	}

	/**
	 * Rewrites the first-child link using the shortest form: flag 0x40 for null, 0x20 for the next
	 * node, otherwise a varlong. Because the last-child link follows it, resizing this link shifts
	 * that link.
	 */
	private void writeFirstChild(StoredNode value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getWritableData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + this.getPageId() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			// the slot holds a forward reference to the node's data:
			// -128 is a relative reference, -127 a forward oid
			long refps;

			if (data[start] == -128) {
				refps = getOid() + zigzagDecode(readVarLong(data, start + 1));
			}
			else {
				refps = getForwardOid();
			}

			slotpage = loadPage(refps);
			data = slotpage.getWritableData();
			slot = toSlot(refps);
			assert slot < Page.readShort(data, 27) : slot;

			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset - 2);

			assert end > start;
		}

		// oldlen stays 0 when no link bytes are stored, and fo stays 0 until the link position is
		// needed.
		int oldlen = 0;
		int fo = 0;

		// Whichever short form was set is cleared here; the new value then sets its own flag or
		// stores bytes below.
		if ((data[start + 1] & 0x40) != 0) {
			data[start + 1] &= ~0x40;
		}
		else if ((data[start + 1] & 0x20) != 0) {
			data[start + 1] &= ~0x20;
		}
		else {
			int fs = start;
			// skip past flags
			fs += 2;
			fo = fs;

			assert fo<end;
			oldlen = varLongLengthAt(data, fo);
		}

		if (value == null) {
			int fs = start;
			data[fs + 1] |= 0x40;

			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
			return;
		}

		long diff = value.getOid() - getOid();
		// Asserts that a node is not its own first child.
		assert diff != 0 : diff;

		if (diff == 1) {
			int fs = start;
			data[fs + 1] |= 0x20;

			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
			return;
		}

		long encoded = zigzagEncode(diff);

		if (fo == 0) {
			int fs = start;
			// skip past flags
			fs += 2;
			fo = fs;
		}

		int len = varLongSize(encoded);

		// The link is resized in place. Going from a shorter to a longer encoding inserts the
		// difference at fo, and going the other way removes it.
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		}
		else if (len > oldlen) {
			// the slot may have moved when it was grown, so locate it again
			if (insertBytes(data, slot, fo, len - oldlen)) {
				// Keep the link's distance from the slot start, because only absolute offsets
				// change if the slot is relocated while growing.
				int relative = fo - start;

				slotpage = getPage();
				data = slotpage.getWritableData();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readShort(data, offset);
				end = Page.readShort(data, offset - 2);

				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + this.getPageId() + ", " + getSlot() + ")");
				}

				if (data[start] <= -127) {
					// the slot holds a forward reference to the node's data:
					// -128 is a relative reference, -127 a forward oid
					long refps;

					if (data[start] == -128) {
						refps = getOid() + zigzagDecode(readVarLong(data, start + 1));
					}
					else {
						refps = getForwardOid();
					}

					slotpage = loadPage(refps);
					data = slotpage.getWritableData();
					slot = toSlot(refps);
					assert slot < Page.readShort(data, 27) : slot;

					offset = slotOffset(data, slot);
					start = Page.readShort(data, offset);
					end = Page.readShort(data, offset - 2);

					assert end > start;
				}

				fo = start + relative;
			}
		}
		writeVarLong(data, fo, encoded);
	}

	public void setFirstChild(StoredNode value)
	{
		unlockPage();
		writeFirstChild(value);
	}
	
	private void setFirstChildUnlocked(StoredNode value)
	{
		writeFirstChild(value);
	}

	/**
	 * The last-child link sits after the flags and, when one is stored, after the first-child
	 * link.
	 */
	private StoredNode readLastChild()
	{
		this.flushSession();

		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + this.getPageId() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			// the slot holds a forward reference to the node's data:
			// -128 is a relative reference, -127 a forward oid
			long refps;

			if (data[start] == -128) {
				refps = getOid() + zigzagDecode(readVarLong(data, start + 1));
			}
			else {
				refps = getForwardOid();
			}

			slotpage = loadPage(refps);
			data = slotpage.getData();
			slot = toSlot(refps);
			assert slot < Page.readShort(data, 27) : slot;

			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset - 2);

			assert end > start;
		}

		// 0x10: last child is null
		if ((data[start + 1] & 0x10) != 0) {
			return null;
		}

		int fs = start;
		// skip past flags
		fs += 2;

		// skip field that indicates where first child resides.
		if ((data[start + 1] & 0x40) == 0
		&& (data[start + 1] & 0x20) == 0) {
			fs += varLongLengthAt(data, fs);
		}

		assert fs<end;
		long raw = readVarLong(data, fs);

		long diff = zigzagDecode(raw);
		long id = this.getOid() + diff;

		// load the page that contains the last child
		Page p = loadPage(id);
		int slot2 = toSlot(id);

		return StoredNode.load(p, slot2);
	}

	public StoredNode getLastChild()
	{
		lockPage();
		return readLastChild();
	}

	private StoredNode readLastChildUnlocked() {
		return readLastChild();
	}

	/**
	 * Same as writeFirstChild, except there is no next-node shortcut: a non-null last child is
	 * always stored as a link.
	 */
	private void writeLastChild(StoredNode value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getWritableData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + this.getPageId() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			// the slot holds a forward reference to the node's data:
			// -128 is a relative reference, -127 a forward oid
			long refps;

			if (data[start] == -128) {
				refps = getOid() + zigzagDecode(readVarLong(data, start + 1));
			}
			else {
				refps = getForwardOid();
			}

			slotpage = loadPage(refps);
			data = slotpage.getWritableData();
			slot = toSlot(refps);
			assert slot < Page.readShort(data, 27) : slot;

			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset - 2);

			assert end > start;
		}

		int oldlen = 0;
		int fo = 0;

		if ((data[start + 1] & 0x10) != 0) {
			data[start + 1] &= ~0x10;
		}
		else {
			int fs = start;
			// skip past flags
			fs += 2;

			// skip field that indicates where first child resides.
			if ((data[start + 1] & 0x40) != 0
			|| (data[start + 1] & 0x20) != 0) {

			}
			else {
				fs += varLongLengthAt(data, fs);
			}
			fo = fs;

			assert fo<end;
			oldlen = varLongLengthAt(data, fo);
		}

		if (value == null) {
			int fs = start;
			data[fs + 1] |= 0x10;

			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
			return;
		}

		long diff = value.getOid() - getOid();
		assert diff != 0 : diff;

		long encoded = zigzagEncode(diff);

		// fo is still 0 only when the old link was null. The link then goes after the flags and
		// any stored first-child link.
		if (fo == 0) {
			int fs = start;
			// skip past flags
			fs += 2;

			// skip field that indicates where first child resides.
			if ((data[start + 1] & 0x40) != 0
			|| (data[start + 1] & 0x20) != 0) {

			}
			else {
				fs += varLongLengthAt(data, fs);
			}
			fo = fs;
		}

		int len = varLongSize(encoded);

		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		}
		else if (len > oldlen) {
			// the slot may have moved when it was grown, so locate it again
			if (insertBytes(data, slot, fo, len - oldlen)) {
				int relative = fo - start;

				slotpage = getPage();
				data = slotpage.getWritableData();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readShort(data, offset);
				end = Page.readShort(data, offset - 2);

				if (end <= start) {
					throw new MinetraException(104, getClass().getName() + "(" + this.getPageId() + ", " + getSlot() + ")");
				}

				if (data[start] <= -127) {
					// the slot holds a forward reference to the node's data:
					// -128 is a relative reference, -127 a forward oid
					long refps;

					if (data[start] == -128) {
						refps = getOid() + zigzagDecode(readVarLong(data, start + 1));
					}
					else {
						refps = getForwardOid();
					}

					slotpage = loadPage(refps);
					data = slotpage.getWritableData();
					slot = toSlot(refps);
					assert slot < Page.readShort(data, 27) : slot;

					offset = slotOffset(data, slot);
					start = Page.readShort(data, offset);
					end = Page.readShort(data, offset - 2);

					assert end > start;
				}

				fo = start + relative;
			}
		}
		writeVarLong(data, fo, encoded);
	}

	public void setLastChild(StoredNode value)
	{
		unlockPage();
		writeLastChild(value);
	}

	private void setLastChildUnlocked(StoredNode value)
	{
		writeLastChild(value);
	}

	/**
	 * The page is flushed before the other session fetches it by id; the clone keeps this node's
	 * slot number.
	 */
	@Override
	public ChildNodeImpl cloneFor(AbstractSession session)
	{
		Page p = getPage();

		p.flush();

		Page p2 = session.getPage(p.getPageId());
		ChildNodeImpl result = new ChildNodeImpl(p2, getSlot());

		return result;
	}

	/**
	 * Writes the two flag bytes, then each stored child link as a nested reference, then
	 * serializeExtra. Continuations are used so that children are written in the middle of this
	 * node.
	 */
	@Override
	public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
	{
		//Load slot that is being serialized
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		int end = Page.readShort(data, offset - 2);

		if (end <= start) {
			throw new MinetraException(104, getClass().getName() + "(" + this.getPageId() + ", " + getSlot() + ")");
		}

		if (data[start] <= -127) {
			// the slot holds a forward reference to the node's data:
			// -128 is a relative reference, -127 a forward oid
			long refps;

			if (data[start] == -128) {
				refps = getOid() + zigzagDecode(readVarLong(data, start+1));
			}
			else {
				refps = getForwardOid();
			}

			//Replace the slotpage
			slotpage = loadPage(refps);
			data = slotpage.getData();
			slot = toSlot(refps);
			assert slot < Page.readShort(data, 27) : slot;

			offset = slotOffset(data, slot);
			start = Page.readShort(data, offset);
			end = Page.readShort(data, offset - 2);

			assert end > start;
		}
		int fs = start;
		//Write the TWO flag bytes
		serializer.writeByte(data[fs]);
		fs++;
		serializer.writeByte(data[fs]);
		fs++;

		//A first child link is only stored when the first child is neither null nor the next node
		if ((data[start + 1]&0x40) == 0 &&
			(data[start + 1]&0x20) == 0)
		{
			//Decode the stored value for first child link
			long raw = readVarLong(data, fs);
			fs += varLongSize(raw);
			long diff = zigzagDecode(raw);
			long id = this.getOid() + diff;

			//Load page and node for firstchild ref
			Page idpage = loadPage(id);
			int idslot = PersistentNode.toSlot(id);
			StoredNode value = StoredNode.load(idpage, idslot);

			//The stack is LIFO: the first child is serialized before the last child link
			stack = new SerializerContinuationFirstChildRef(slotpage, start, end, fs, stack);
			stack = new RefSerializeContinuation(value, stack);
		}
		else {
			stack = new SerializerContinuationFirstChildRef(slotpage, start, end, fs, stack);
		}

		return stack;
	}

	/**
	 * Mirrors serializeValue: reads the flags, allocates the slot, then resolves the first and
	 * then the last link through continuations in the same order they were written.
	 */
	@Override
	public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
	{
		//Read the flags
		int numflags = 2;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}

		//Work out the size of the slot to allocate
		AbstractSession session = deserializer.getSession();
		int len = numflags;

		if ((flags[1] & 0x40) == 0
		&& (flags[1] & 0x20) == 0) {
			// One byte is reserved per stored link, and the link writers insert more if an
			// encoding needs it. For example, with both links stored, 4 bytes are allocated.
			len++;
		}

		if ((flags[1] & 0x10) == 0) {
			len++;
		}

		PersistentNode owner = deserializer.getOwner();
		long ps = allocateSpace(session, owner.getPageId(), len);

		//Write the flags back to the data
		Page page = pageOf(session, ps);
		int slot = PersistentNode.toSlot(ps);
		byte[] data = page.getWritableData();
		int offset = slotOffset(data, slot);
		int start = Page.readShort(data, offset);
		for (int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}

		reposition(page, slot);

		if ((flags[1] & 0x40) == 0
		&& (flags[1] & 0x20) == 0) {
			//Read the type of the first child reference
			int type = deserializer.readByte();

			// A type byte of -128 means no node follows, so nothing is written to the link.
			if (type == -128) {
				stack = new DeserializerContinuationFirstChildRef(null, flags, stack);
			}
			else {
				// The node is created empty and filled by RefDeserializeContinuation, which is
				// pushed last and therefore runs before the continuation that stores it as first
				// child.
				StoredNode value = StoredNode.newInstance(null, 0, type);
				stack = new DeserializerContinuationFirstChildRef(value, flags, stack);
				stack = new RefDeserializeContinuation(value, stack);
			}
		}
		else {
			stack = new DeserializerContinuationFirstChildRef(null, flags, stack);
		}

		return stack;
	}

	@Override
	public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
	{
		// The unlocked readers are used so that collecting does not call lockPage.
		StoredNode firstChild = readFirstChildUnlocked();
		collectObject(seen, todo, firstChild);

		StoredNode lastChild = readLastChildUnlocked();
		collectObject(seen, todo, lastChild);

		super.collectReachable(seen, todo);
	}

	/**********************************************************************
	 * Accessors used by the continuation classes
	 * *********************************************************************
	 */
	public static long readRef(byte[] bytes, int offset)
{ return ChildNode.readVarLong(bytes, offset); }

	public static int sizeOfRef(long ref)
{ return ChildNode.varLongSize(ref); }

	public static long decodeRef(long ref)
{ return ChildNode.zigzagDecode(ref); }

	public static Page loadPageOf(ChildNode node, long pageId)
{ return node.loadPage(pageId); }

	/**
	 * These bypass setFirstChild and setLastChild, so deserialization writes links without calling
	 * unlockPage.
	 */
	public static void writeFirstChildRaw(ChildNode node, StoredNode value)
{ node.setFirstChildUnlocked(value); }
	
	public static void writeLastChildRaw(ChildNode node, StoredNode value)
{ node.setLastChildUnlocked(value); }

	/* **********************************************************************************
	 * Definitions of Continuation classes for serialization and deserialization of a ChildNode
	 * **********************************************************************************
	 */

	/**
	 * Helper class for serialization.
	 */
	private class SerializerContinuationFirstChildRef extends SlotSerializeContinuation
	{
		public SerializerContinuationFirstChildRef(Page page, int start, int end, int freeSpace, ChainedStage next)
		{ super(page, start, end, freeSpace, next); }

		/**
		 * freeSpace points just past the first-child link, which is where the last-child link
		 * starts when flag 0x10 is clear.
		 */
		@Override
		public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException
		{
			//Load the slot
			byte[] data = page.getData();
			if ((data[start + 1]&0x10) == 0)
			{
				long raw = ChildNode.readRef(data, freeSpace);
				freeSpace += ChildNode.sizeOfRef(raw);
				long diff = ChildNode.decodeRef(raw);
				long id = ChildNode.this.getOid() + diff;
				Page idpage = ChildNode.loadPageOf(ChildNode.this, id);
				int idslot = PersistentNode.toSlot(id);
				StoredNode value = StoredNode.load(idpage, idslot);

				//The last child is serialized before this node is finished:
				stack = new SerializerContinuationLastChildRef(page, start, end, freeSpace, stack);
				stack = new RefSerializeContinuation(value, stack);
			}
			else
			{
				stack = new SerializerContinuationLastChildRef(page, start, end, freeSpace, stack);
			}
			return stack;
		}
	}

	/**
	 * Helper class for serialization.
	 */
	private class SerializerContinuationLastChildRef extends SlotSerializeContinuation
	{

		public SerializerContinuationLastChildRef(Page page, int start, int end, int freeSpace, ChainedStage next)
		{ super(page, start, end, freeSpace, next); }

		/**
		 * Runs after both links are serialized, so the node's extra data always comes last.
		 */
		@Override
		public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException
		{
			//Load the slot
			page.getData();
			ChildNode.this.serializeExtra(serializer);
			return stack;
		}
	}

	/**
	 * Helper class for deserialization.
	 */
	private class DeserializerContinuationFirstChildRef extends DeserializeStack
	{
		private final StoredNode valueNode;
		private final byte[] flagBytes;

		public DeserializerContinuationFirstChildRef(StoredNode valueNode, byte[] flagBytes, DeserializeStack next)
		{
			super(next);
			this.valueNode = valueNode;
			this.flagBytes = flagBytes;
		}

		/**
		 * Runs after the first child has been read, so its oid is known when the link is written.
		 * The last-child reference is then read in the order it was written.
		 */
		@Override
		public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException
		{
			if (valueNode != null)
			{
				ChildNode.writeFirstChildRaw(ChildNode.this, valueNode);
			}

			if ((flagBytes[1]&0x10) == 0)
			{
				//Read the type of the last child reference
				int type = deserializer.readByte();

				if (type == -128)
				{
					stack = new DeserializerContinuationLastChildRef(null, flagBytes, stack);
				}
				else
				{
					StoredNode value = StoredNode.newInstance(null, 0, type);
					stack = new DeserializerContinuationLastChildRef(value, flagBytes, stack);
					stack = new RefDeserializeContinuation(value, stack);
				}
			}
			else
			{
				stack = new DeserializerContinuationLastChildRef(null, flagBytes, stack);
			}

			return stack;
		}
	}

	/**
	 * Helper class for deserialization.
	 */
	private class DeserializerContinuationLastChildRef extends DeserializeStack
	{
		private final StoredNode valueNode;
		private final byte[] flagBytes;

		public DeserializerContinuationLastChildRef(StoredNode valueNode, byte[] flagBytes, DeserializeStack next)
		{
			super(next);
			this.valueNode = valueNode;
			this.flagBytes = flagBytes;
		}

		@Override
		public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException
		{
			// The last-child link is written only after the referenced node has been read.
			if (valueNode != null)
			{
				ChildNode.writeLastChildRaw(ChildNode.this, valueNode);
			}

			ChildNode.this.deserializeExtra(deserializer);
			return stack;
		}
	}
}
