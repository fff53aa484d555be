package xDB_9_0_1;

/**
 * Builds result sequences from single items.
 */
public final class ResultFactory {

	private ResultFactory() {
	}

	/**
	 * A sequence holding the item, or the empty sequence when the item is null.
	 */
	public static ResultSequence singleton(XQueryStackTraceElementImpl info, Item item) {
		if (item == null) {
			return new EmptyNodeIterator(info);
		}
		return new SingletonResult(info, item);
	}

	private static final class SingletonResult extends SingleItemSequence {
		private final Item item;

		SingletonResult(XQueryStackTraceElementImpl info, Item item) {
			super(info, null);
			this.item = item;
		}

		@Override
		public Item computeItem() {
			return item;
		}

		@Override
		public long getCount() {
			return 1;
		}
	}
}
