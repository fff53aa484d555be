package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Puts the nodes of a result in document order without duplicates, as path expressions and the
 * set operators require.
 */
public final class NodeSorter {

	/** The property bits of a result that is in document order without duplicates. */
	private static final int SORTED_DISTINCT = 1 | 2;

	private static final Comparator<Item> DOCUMENT_ORDER = new Comparator<Item>() {
		public int compare(Item first, Item second) {
			return DocumentOrder.compare(first, second);
		}
	};

	private NodeSorter() {
	}

	/**
	 * The result in document order without duplicate nodes. An unordered evaluation, or a result
	 * that reports being in order already, is returned as it is. Sorting reads the whole result;
	 * a result holding atomic values cannot be sorted and raises XPTY0018.
	 */
	public static ResultSequence sort(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
			ResultSequence result) {
		if (!ordered || (result.getProperties() & SORTED_DISTINCT) == SORTED_DISTINCT) {
			return result;
		}
		return new SortedResult(info, context, result);
	}

	private static final class SortedResult extends ResultSequence {
		private final ResultSequence source;
		private List<Item> items;
		private int position;

		SortedResult(XQueryStackTraceElementImpl info, XQueryContext context, ResultSequence source) {
			super(info, context);
			this.source = source;
		}

		private void fill() {
			items = new ArrayList<Item>();
			Item item;
			while ((item = source.nextItem()) != null) {
				if (!item.isNode()) {
					throw new MinetraXQueryTypeException(info, "XPTY0018",
							"A sequence to be put in document order holds the atomic value " + item.getXQueryTypeName());
				}
				items.add(item);
			}
			Collections.sort(items, DOCUMENT_ORDER);
			// equal nodes are adjacent once sorted
			int kept = 0;
			for (int i = 0; i < items.size(); i++) {
				if (kept == 0 || DocumentOrder.compare(items.get(kept - 1), items.get(i)) != 0) {
					items.set(kept++, items.get(i));
				}
			}
			items.subList(kept, items.size()).clear();
		}

		@Override
		public Item nextItem() {
			if (items == null) {
				fill();
			}
			return position < items.size() ? items.get(position++) : null;
		}

		@Override
		public long getCount() {
			if (items == null) {
				fill();
			}
			return items.size() - position;
		}

		@Override
		public int getProperties() {
			return SORTED_DISTINCT | (source.getProperties() & ~SORTED_DISTINCT);
		}
	}
}
