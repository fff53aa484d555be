package xDB_9_0_1;

/**
 * A persistent node that holds a version space.
 */
public final class VersionSpaceNode extends TreeElement<VersionSpace>
{
	public VersionSpaceNode(Page page, int slot)
	{
		super(page, slot);
	}

    /** Creates a persistent node in the given library for the given version space. */
    public static VersionSpaceNode create(Library library, VersionSpace versionSpace) {
    	// The node is allocated in the library's storage first, then the version space is stored
    	// as its content.
    	VersionSpaceNode node = allocate(library);
        node.setContent(versionSpace);
    	return node;
    }

	@Override
	public TreeElement<VersionSpace> getNext()
	{
		return getSibling();
	}

	@Override
	public void setNext(TreeElement<VersionSpace> node)
	{
		// The sibling must be a VersionSpaceNode, otherwise the cast throws.
		setSibling((VersionSpaceNode) node);
	}

	@Override
	public VersionSpace getValue()
	{
		return getContent();
	}

	/*
	 * The slot holds the flag byte (127), the oid of the sibling (the next node of the library's
	 * list) and the oid of the version space, each in 8 bytes (0 for none).
	 */
	private static final int SIBLING = 1;
	private static final int CONTENT = 9;
	private static final int LENGTH = 17;

	/** Allocates an empty node beside the library's storage. */
	private static VersionSpaceNode allocate(Library library) {
		AbstractSession session = library.getPageSession();
		long ps = allocateSpace(session, library.getPageId(), LENGTH);
		VersionSpaceNode node = new VersionSpaceNode(pageOf(session, ps), toSlot(ps));
		node.initFields();
		return node;
	}

	private void initFields() {
		byte[] data = getWritableData();
		int start = start(data);
		// The flag byte is never -128 or -127, so readers do not take the slot for forwarded.
		data[start] = (byte) 127;
		Page.writeLong(data, start + SIBLING, 0L);
		Page.writeLong(data, start + CONTENT, 0L);
	}

	private int start(byte[] data) {
		return SlotRecord.start(this, data, LENGTH);
	}

	private long readField(int field) {
		return SlotRecord.readLongField(this, LENGTH, field);
	}

	private void writeField(int field, long value) {
		SlotRecord.writeLongField(this, LENGTH, field, value);
	}

	private VersionSpaceNode getSibling() {
		long oid = readField(SIBLING);
		return oid == 0L ? null : new VersionSpaceNode(loadPage(oid), toSlot(oid));
	}

	private void setSibling(VersionSpaceNode node) {
		writeField(SIBLING, node == null ? 0L : node.getOid());
	}

	private VersionSpace getContent() {
		long oid = readField(CONTENT);
		return oid == 0L ? null : new VersionSpace(loadPage(oid), toSlot(oid));
	}

	private void setContent(VersionSpace versionSpace) {
		writeField(CONTENT, versionSpace == null ? 0L : versionSpace.getOid());
	}

	@Override
	public VersionSpaceNode cloneFor(AbstractSession session) {
		Page origPage = getPage();
		// Flushed before the other session fetches the same page number, so it sees this
		// session's bytes.
		origPage.flush();
		return new VersionSpaceNode(session.getPage(origPage.getPageId()), getSlot());
	}

	/**
	 * Writes the flag byte, then the version space and the sibling (or the null marker for
	 * each), then serializeExtra; deserializeValue reads them back in this order.
	 */
	@Override
	public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws java.io.IOException {
		serializer.writeByte((byte) 127);
		stack = new SerializerContinuationExtra(this, stack);
		stack = new RefSerializeContinuation(getSibling(), stack);
		stack = new RefSerializeContinuation(getContent(), stack);
		return stack;
	}

	/** Writes the extra data of the node, once what precedes it has been written. */
	static final class SerializerContinuationExtra extends ChainedStage {
		private final PersistentNode node;

		public SerializerContinuationExtra(PersistentNode node, ChainedStage next) {
			super(next);
			this.node = node;
		}

		@Override
		public ChainedStage process(Serializer serializer, ChainedStage stack) throws java.io.IOException {
			node.serializeExtra(serializer);
			return stack;
		}
	}

	@Override
	public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws java.io.IOException {
		deserializer.readByte();
		AbstractSession session = deserializer.getSession();
		long ps = allocateSpace(session, deserializer.getOwner().getPageId(), LENGTH);
		// This node must point at the new slot before its fields are written.
		reposition(pageOf(session, ps), toSlot(ps));
		initFields();
		int type = deserializer.readByte();
		// A type byte of -128 marks a node without a version space.
		if (type == -128)
			return new DeserializerContinuationContent(null, stack);
		VersionSpace content = new VersionSpace(null, 0);
		stack = new DeserializerContinuationContent(content, stack);
		return new RefDeserializeContinuation(content, stack);
	}

	private class DeserializerContinuationContent extends DeserializeStack {
		private final VersionSpace content;

		public DeserializerContinuationContent(VersionSpace content, DeserializeStack stack) {
			super(stack);
			this.content = content;
		}

		@Override
		public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws java.io.IOException {
			if (content != null)
				setContent(content);
			int type = deserializer.readByte();
			// The same -128 marker means the last node of the list.
			if (type == -128)
				return new DeserializerContinuationSibling(null, stack);
			VersionSpaceNode sibling = new VersionSpaceNode(null, 0);
			stack = new DeserializerContinuationSibling(sibling, stack);
			return new RefDeserializeContinuation(sibling, stack);
		}
	}

	private class DeserializerContinuationSibling extends DeserializeStack {
		private final VersionSpaceNode sibling;

		public DeserializerContinuationSibling(VersionSpaceNode sibling, DeserializeStack stack) {
			super(stack);
			this.sibling = sibling;
		}

		@Override
		public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws java.io.IOException {
			if (sibling != null)
				setSibling(sibling);
			deserializeExtra(deserializer);
			return stack;
		}
	}

	@Override
	public void collectReachable(java.util.Set<Long> seen, java.util.Collection<PersistentNode> todo) {
		collectObject(seen, todo, getContent());
		collectObject(seen, todo, getSibling());
		collectTodo(seen, todo);
	}
}
