/*
 * Evaluates to a lazy sequence of strings drawn from the metadata of library children. The left
 * operand yields the items to inspect. The right operand is evaluated once and gives an optional
 * key. With a key, each matching item contributes its value under that key; without one, each item
 * contributes every non-null value of its metadata map. Items that are not library children are
 * skipped.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;

/**
 * Looks up the metadata values of library children.
 */
public class MetadataLookup extends BinaryExpression {

	public MetadataLookup(XQueryStackTraceElementImpl info, AbstractFunction key, AbstractFunction value) {
		super(info, key, value);
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean requiresOrderedResult)
	{
		return new MetadataResult(context);
	}

	@Override
	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality((short) 347, (short) 1);
	}

	private class MetadataResult extends ResultSequence {

		private ResultSequence keyIterator;
		private ResultSequence keyExpr;
		private String key;
		private Iterator<String> valueIterator;

		public MetadataResult(XQueryContext context) {
			super(MetadataLookup.getInfo(MetadataLookup.this), context);
			// The left operand supplies the items and the right operand supplies the key. Only the
			// first item of the right operand is used, and an empty right operand leaves key null,
			// which selects all values.
			keyIterator = MetadataLookup.getKeyExpr(MetadataLookup.this).evaluate(context, true);
			keyExpr = MetadataLookup.getValueExpr(MetadataLookup.this).evaluate(context, false);
			Item keyvalue = keyExpr.computeItem();
			key = keyvalue == null ? null : keyvalue.asString();
			valueIterator = null;
		}

		@Override
		public Item nextItem() {
			for (;;) {
				Item result;
				if (key == null) {
					for (;;) {
						if (valueIterator != null && valueIterator.hasNext()) {
							String value = valueIterator.next();
							// Null map values are skipped rather than returned, because a null
							// from nextItem marks the end of the sequence.
							if (value == null) {
								continue;
							}
							result = new StringSequence(value);
							return result;
						}
						for (;;) {
							// The next item is read only after the previous item's values are
							// drained; its values then replace valueIterator.
							Item next = keyIterator.nextItem();
							if (next == null) {
								return null;
							}
							if (!(next instanceof MinetraLibraryChildIf)) {
								continue;
							}
							MinetraLibraryChildIf item = (MinetraLibraryChildIf)next;
							valueIterator = item.getMetadata().values().iterator();
							break;
						}
					}
				}
				else {
					for (;;) {
						Item next = keyIterator.nextItem();
						if (next == null) {
							return null;
						}
						if (!(next.getNode() instanceof MinetraLibraryChildIf)) {
							continue;
						}
						MinetraLibraryChildIf item = (MinetraLibraryChildIf)next.getNode();
						String value = item.getMetadata().get(key);
						// Items with no value under the key add nothing and the scan moves on.
						if (value == null) {
							continue;
						}
						result = new StringSequence(value);
						return result;
					}
				}
			}
		}

		@Override
		public long getCount() {
			return 0;
		}
	}

	public static XQueryStackTraceElementImpl getInfo(MetadataLookup metadataLookup) {
		return metadataLookup.info;
	}

	public static AbstractFunction getKeyExpr(MetadataLookup metadataLookup) {
		return metadataLookup.lhs;
	}

	public static AbstractFunction getValueExpr(MetadataLookup metadataLookup) {
		return metadataLookup.rhs;
	}

}
