package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Similarity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A step in a path expression representing an index lookup. This step replaces a set of node test steps like
 * <code>child::a/child::b/child::c</code>.
 */
public final class IndexLookup extends StepSequence {

	/** The index on which this step acts. */
	private final AbstractIndex index;

	/** Indicates if this index matches the complete path or just a part of it. */
	private final boolean matchesCompletePath;

	/** The iterator over the nodes that is linked to this step. This iterator is actually a NodeCursor. */
	private IndexNodeIterator nodeIterator;

	/**
	 * The alternative iterator over the nodes that is linked to this step in case we desire an index scan that returns items. 
	 */
	private Iterator<Item> nodeIteratorAlt;

	/** The iterator that provides the key values. */
	private TupleIterator valueIterator;

	/** The number of values in an index key. */
	private int numIndexValues;

	/** Indicates if this step needs to scan multiple keys. */
	private boolean rangeLookup;

	/** The limit key in the range scan. */
	private Object rangeLimitKey;

	/** Indicates if the range scan should exclude the first key. */
	private boolean startExclusive;

	/** Indicates if the range scan should exclude the last key. */
	private boolean endExclusive;

	/** Indicates if the range scan should reverse the order of the keys. */
	private boolean descending;

	/** Indicates if the lookup matches the keys that start with a given prefix. */
	private boolean startsWithLookup;

	/**
	 * Indicates if the key values are full text queries, which are run through openFullTextScan
	 * instead of an exact key lookup.
	 */
	private boolean fullTextQuery;

	/** Indicates if it is an XQuery Full Text query. */
	private boolean xqFullText;

	/** Arguments for the full text query. */
	private String options;

	/** Indicates if the index lookup may return only documents. */
	private boolean useOnlyDocuments;

	/** The iterator over the results of the range-scan ({@link #rangeLookup} or {@link #startsWithLookup}). */
	private ResultIterator rangeIterator;

	/** The conditions that are used to perform a lookup in the index. */
	private Set<QueryCondition> conditions = new HashSet<QueryCondition>();

	/**
	 * The index must not be null.
	 */
	public IndexLookup(AbstractIndex index, boolean matchesCompletePath) {
		assert index != null;

		this.index = index;
		this.matchesCompletePath = matchesCompletePath;
	}

	@Override
	public boolean matchesCompletePath() {
		return matchesCompletePath;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setRangeLookup(boolean rangeLookup) {
		this.rangeLookup = rangeLookup;
	}

	public void setRangeLimitKey(Object rangeLimitKey) {
		this.rangeLimitKey = rangeLimitKey;
	}

	public void setNumIndexValues(int numIndexValues) {
		this.numIndexValues = numIndexValues;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setDescending(boolean descending) {
		this.descending = descending;
	}

	public void setStartExclusive(boolean startExclusive) {
		this.startExclusive = startExclusive;
	}

	public void setEndExclusive(boolean endExclusive) {
		this.endExclusive = endExclusive;
	}

	public void useEndExclusiveAsStart() {
		this.startExclusive = endExclusive;
	}

	public void setStartsWithLookup(boolean startsWithLookup) {
		this.startsWithLookup = startsWithLookup;
	}

	public void setFullTextQuery(boolean fullTextQuery) {
		this.fullTextQuery = fullTextQuery;
	}

	public boolean isFullTextQuery() {
		return fullTextQuery;
	}

	public void setXqFullText(boolean xqFullText) {
		this.xqFullText = xqFullText;
	}

	public TupleIterator getValueIterator() {
		return valueIterator;
	}

	public void setValueIterator(TupleIterator valueIterator) {
		this.valueIterator = valueIterator;
	}

	public void setUseOnlyDocuments(boolean useOnlyDocuments) {
		this.useOnlyDocuments = useOnlyDocuments;
	}

	public void setNodeIterator(IndexNodeIterator nodeIterator) {
		this.nodeIterator = nodeIterator;
	}

	public void addCondition(QueryCondition conjunctionCondition) {
		conditions.add(conjunctionCondition);
	}

	/**
	 * Nodes come in document order only when the keys of the index follow node order.
	 */
	@Override
	public boolean isOrdered() {
		return index.isKeySorted();
	}

	@Override
	public boolean isElementStep() {
		return index instanceof ElementNameIndex;
	}

	@Override
	public Set<QueryCondition> getDependencies() {
		Set<QueryCondition> ccs = new HashSet<QueryCondition>(); // create new set to enable safe modifications
		ccs.addAll(conditions);
		if(getPredicate() != null)
		{
			ccs.addAll(getPredicate().getDependencies());
		}
		return ccs;
	}

	/**
	 * Drains the current cursor, preferring nodeIterator over nodeIteratorAlt, and calls advance
	 * for the next key once both are used up. Null means no keys remain. Every returned node must
	 * pass NodeReadAccess.isNodeReadable, even when result.accept is skipped.
	 */
	@Override
	public Item fetchNextNode(EvalContext result, boolean hasNoWalker) {
		for(;;) {
			while(nodeIterator != null && nodeIterator.hasNext() || nodeIteratorAlt != null && nodeIteratorAlt.hasNext()) {
				Item node;
				if (nodeIterator == null) {
					node = nodeIteratorAlt.next(); // fulltext case
				} else {
					node = nodeIterator.next();
				}
				// With useOnlyDocuments, nodes other than documents (type 9) are skipped, except
				// type 203 when the path expression is type aware.
				if(useOnlyDocuments && node.getNodeType() != 9 && (!(result.getPathExpression().isTypeAware()) || node.getNodeType() != 203)) {
					continue; // only a document could return the right node, so ignore
				}
				boolean allowed;
				if (hasNoWalker && getNextStep() == null && getPredicate() == null) {
					allowed = true; // optimization: the lookup result is already final
				} else {
					allowed = result.matchesName(node);
				}
				if(allowed && NodeReadAccess.isNodeReadable(node)) {
					return node;
				}
			}
			if (!advance(result)) {
				return null;
			}
		}
	}

	/** Resets the cursor if there are no more nodes for the current value. */
	private boolean advance(EvalContext result) {
		// Results of an open range scan are drained first, and each key goes to result.add before
		// its nodes become the cursor. Returns false only when no scan is pending and
		// valueIterator is absent or exhausted.
		for(;;) {
			if(rangeIterator != null && rangeIterator.hasNext()) {
				Object key = rangeIterator.next();
				result.add(key, numIndexValues);
				nodeIterator = rangeIterator.getNodes();
				return true;
			}
			if(valueIterator == null) {
				return false;
			}
			
			List<Object> key = valueIterator.nextTuple();
			if(key == null) {
				// valueIterator has reached the end of the collation
				return false;
			}
			// A single-value index is keyed by the bare value and a composite one by the whole
			// list. A null last value makes the key scan as a prefix: [a, null] sets startPrefix.
			Object keyObject = numIndexValues == 1 ? key.get(0) : key;
			boolean startPrefix = key.get(key.size() - 1) == null;

			if(rangeLookup) {
				// A signum equal to the scan direction (1 ascending, -1 descending) opens no scan,
				// and the next value is read. The start key is excluded only when startExclusive
				// is set and the signum is 0.
				int lastKeyOutOfRange = valueIterator.getSignum();
				if(lastKeyOutOfRange != (descending ? -1 : 1)) {
					Object endKeyObject;
					if(numIndexValues == 1) {
						endKeyObject = rangeLimitKey;
					}
					else {
						// For a composite key the end key copies the start key with the range
						// column replaced by rangeLimitKey. For example, start [x, 5] with column
						// 1 and limit 9 gives end [x, 9].
						int rangeNodeIdx = valueIterator.getRangeNodeIndex();
						if(rangeNodeIdx == 0 && rangeLimitKey == null) {
							endKeyObject = null; // whole collation
						}
						else {
							List<Object> endKey = new ArrayList<Object>(key);
							endKey.set(rangeNodeIdx, rangeLimitKey);
							endKeyObject = endKey;
						}
					}

					boolean endPrefix;
					// The end counts as a prefix when there is no limit or the start key ends in
					// null; otherwise it follows startPrefix.
					if(rangeLimitKey == null) {
						endPrefix = true;
					}
					else if(key.get(key.size() - 1) == null) {
						endPrefix = true;
					}
					else {
						endPrefix = startPrefix;
					}

					rangeIterator = openRangeScan(result, keyObject, endKeyObject, startPrefix, endPrefix, startExclusive && lastKeyOutOfRange == 0, endExclusive, descending);
					continue; // now for the next index value
				}

				// No scan is opened for this value, so any earlier scan is dropped before the next
				// value is read.
				rangeIterator = null;
				continue;
			}
			if(startsWithLookup) {
				// The scan starts at the key and ends at the columns before the range column, or
				// at the end of the collation when the range column is first. PrefixKeyIterator
				// keeps only keys that begin with prefix. Key [a, ab] with range column 1 ends at
				// [a]; a single-value index passes column -1.
				int rangeNodeIndex = valueIterator.getRangeNodeIndex();
				String prefix = (String)key.get(rangeNodeIndex);
				Object endKey = rangeNodeIndex == 0 ? null : key.subList(0, rangeNodeIndex);

				ResultIterator iterator = openRangeScan(result, keyObject, endKey, startPrefix, true, false, false, false);
				rangeIterator = new PrefixKeyIterator(prefix, iterator, numIndexValues == 1 ? -1: rangeNodeIndex);
				continue;
			}

			// Exact lookups run only for a signum of 0. Otherwise nodeIterator is cleared and true
			// is returned, so fetchNextNode finds no nodes and calls advance again.
			if(valueIterator.getSignum() == 0) {
				if(fullTextQuery) {
					nodeIteratorAlt = openFullTextScan(result, keyObject);
					return true;
				}
	
				if(!startPrefix) {
					nodeIterator = getNodesByKey(result, keyObject);
					return true;
				}
	
				// lookup a prefix
				rangeIterator = openRangeScan(result, key, key, true, true, false, false, false);
				continue;
			}
			nodeIterator = null;
			return true;
		}
	}

	/**
	 * When a debug writer is returned, the scan is logged before delegating to the index. Start
	 * and end lists of equal size print column by column; everything else goes through
	 * rangeToString.
	 */
	private ResultIterator openRangeScan(EvalContext result, Object start, Object end, boolean startPrefix, boolean endPrefix, boolean startExcl, boolean endExcl, boolean desc) {
		PathExpression expr = result.getPathExpression();
		PrintWriter indexDebugOut = expr.getSetting().getDebugWriter(result.getContext(), 3);
		if (indexDebugOut != null) {
			if (isListRange(start, end)) {
				StringBuilder startSB = new StringBuilder();
				StringBuilder endSB = new StringBuilder();
				appendRange((List<?>)start, (List<?>)end, startSB, endSB, startExcl, endExcl);
				indexDebugOut.println(expr.getInfo() + "Scanning from \"" + startSB.toString() + "\" to \"" + endSB.toString() + "\" " + (desc ? "descending" : "ascending") + " in index " + "\"" + index.getName() + "\"");
			} else {
				indexDebugOut.println(expr.getInfo() + "Looking up \"" + rangeToString(start, end, startExcl, endExcl) + "\" in index \"" + index.getName() + "\"");
			}
		}
		return index.keyIterator(start, end, startPrefix, endPrefix, startExcl, endExcl, desc);
	}

	private Iterator<Item> openFullTextScan(EvalContext result, Object key) {
		logLookup(result, key);
		OptionRegistry.Setting settings = result.getPathExpression().getSetting();
		String conjunction = settings.getString(result.getContext(), 9);
		String analyzerClassName = settings.getString(result.getContext(), 4);
		String similarityClassName = result.getPathExpression().getSetting().getString(result.getContext(), 12);
		int ftiIndex;
		// Types 7 and 9 use the whole key as the query. Type 10 is composite and reads the query
		// from column getFtiIndex. Any other type raises an MinetraException.
		if (index.getType() == 7 || index.getType() == 9) {
			ftiIndex = -1; // not composite
		} else if (index.getType() == 10) {
			ftiIndex = ((PathIndex)index).getFtiIndex();
		} else {
			throw new MinetraException(2, "Attempting full text search in non-full-text index");
		}
		Object ftQueryObject;
		List<?> fixedKeys;
		if(ftiIndex == -1) {
			ftQueryObject = key;
			fixedKeys = null;
		}
		else {
			// The full key list is also passed on as fixedKeys together with ftiIndex.
			List<?> keyList = (List<?>)key;
			ftQueryObject = keyList.get(ftiIndex);
			fixedKeys = keyList;
		}

		Query query;
		// With xqFullText the query value must be an XqftSelectionValue, otherwise a String; any
		// other type fails with a ClassCastException.
		if (xqFullText) {
			// new XQuery Full Text query
			XqftSelectionValue value = (XqftSelectionValue) ftQueryObject;
			Analyzer analyzer = FullTextSearch.createAnalyzer(null, analyzerClassName, (Index)index, result.getContext().getSession());
			Similarity similarity = FullTextSearch.createSimilarity(result.getContext().getSession(), similarityClassName);
			XQueryContext context = value.getContext();
			query = value.compile(context, analyzer, ExprOptions.createEmpty());
			query.bindContext(context);
			// Scores are computed only when the result needs them.
			query.setCalculateScores(result.isScoring());
			query.setSimilarity(similarity);
		} else {
			// old XQuery query
			String ftQuery = (String)ftQueryObject;
			query = FullTextSearch.search((Index)index, ftQuery, conjunction, options, analyzerClassName, result.getContext());
		}

		return FullTextSearch.iterateResults((Index)index, query, fixedKeys, ftiIndex);
	}

	private IndexNodeIterator getNodesByKey(EvalContext result, Object key) {
		logLookup(result, key);
		return index.getNodesByKey(key);
	}

	/**
	 * Only two lists of equal size count as a list range.
	 */
	private boolean isListRange(Object start, Object end) {
		if (!(start instanceof List)) {
			return false;
		}
		if (!(end instanceof List)) {
			return false;
		}
		return ((List<?>)start).size() == ((List<?>)end).size();
	}

	/** Formats the start and end keys of a composite range for the debug log. */
	private void appendRange(List<?> start, List<?> end, StringBuilder startSB, StringBuilder endSB, boolean startExcl, boolean endExcl) {
		// Columns whose bounds are equal or null print plainly; others get '(' or ')' when
		// exclusive. Start [a, 1], end [a, 5] with startExcl print as "[a, (1]" and "[a, 5]".
		startSB.append("[");
		endSB.append("[");
		for (int ctr = 0; ctr < start.size(); ctr++) {
			if (ctr > 0) {
				startSB.append(", ");
				endSB.append(", ");
			}
			Object startObject = start.get(ctr);
			Object endObject = end.get(ctr);
			if (startObject == null || endObject == null || startObject.equals(endObject)) {
				startSB.append(startObject);
				endSB.append(endObject);
			} else {
				if (startExcl) startSB.append("(");
				startSB.append(startObject);
				endSB.append(endObject);
				if (endExcl) endSB.append(")");
			}
		}
		startSB.append("]");
		endSB.append("]");
	}

	/**
	 * The shorter list is padded with null, so every column goes through appendBound.
	 */
	private String rangeToString(Object start, Object end, boolean startExcl, boolean endExcl) {
		StringBuilder buf = new StringBuilder();
		if(start instanceof List || end instanceof List) {
			List<?> startList = (List<?>)start;
			List<?> endList = (List<?>)end;
			int startSize = startList == null ? 0 : startList.size();
			int endSize = endList == null ? 0 : endList.size();
			int maxSize = Math.max(startSize, endSize);
			buf.append('[');
			for(int i = 0; i < maxSize; i++) {
				if(i != 0) {
					buf.append(", ");
				}
				Object startObject = startList != null && i < startSize ? startList.get(i) : null;
				Object endObject = endList != null && i < endSize ? endList.get(i) : null;
				appendBound(buf, startObject, endObject, startExcl, endExcl);
			}
			buf.append(']');
		}
		else {
			appendBound(buf, start, end, startExcl, endExcl);
		}
		return buf.toString();
	}

	/**
	 * Bounds compare by identity. A null end or the same object prints only start, and a null
	 * start prints only end. Anything else prints an interval: 1 and 5 with startExcl give
	 * "(1,5]".
	 */
	private void appendBound(StringBuilder buf, Object start, Object end, boolean startExcl, boolean endExcl) {
		if(end == null || end == start) {
			buf.append(start);
		}
		else {
			if(start == null) {
				buf.append(end);
			}
			else {
				buf.append(startExcl ? '(' : '[');
				buf.append(start);
				buf.append(',');
				buf.append(end);
				buf.append(endExcl ? ')' : ']');
			}
		}
	}

	private void logLookup(EvalContext result, Object key) {
		PrintWriter out = result.getPathExpression().getSetting().getDebugWriter(result.getContext(), 3);
		if (out != null) {
			out.println(result.getStaticInfo() + "Looking up \"" + key + "\" in index \"" + index.getName() + "\"");
		}
	}

	@Override
	public void explain(PrintWriter out, boolean fromStep) {
		out.print("index(" + index.getName() + ')');
		NodeReadAccess cond = getPredicate();
		if (cond != null) {
			cond.printPredicate(out);
		}
		AxisStep next = getNextStep();
		if (next != null) {
			next.explain(out, true);
		}
	}

	@Override
	public Element appendElement(Document document, org.w3c.dom.Element parent) {
		Element element = document.createElement("inodelookup");
		parent.appendChild(element);

		// dump some index info, not too much
		Element indexElement = document.createElement("index");
		element.appendChild(indexElement);
		indexElement.setAttribute("name", index.getName());
		indexElement.setAttribute("ordering", index.getOrderingName());
		indexElement.setTextContent(index.toString());
		String userDescription = index.getDescription();
		if (userDescription!=null) {
			Element userDescriptionElement = document.createElement("userdescription");
			element.appendChild(userDescriptionElement);
			userDescriptionElement.setTextContent(userDescription);
		}
		// Key set details are written only when a value iterator has been set.
		if (valueIterator!=null) {
			// dump some index key set info
			IndexPlan keyList = valueIterator.getKeySet();
			element.setAttribute("ascending", Boolean.toString(!descending));
			element.setAttribute("numindexvalues", Integer.toString(numIndexValues));
			Element conditionsElement = document.createElement("conditions");
			element.appendChild(conditionsElement);
			List<QueryCondition> lookupSteps = keyList.getLookupSteps();
			for (QueryCondition lookupStep : lookupSteps) {
				Element conditionElement = document.createElement("condition");
				conditionsElement.appendChild(conditionElement);
				if (lookupStep.getParent().getQName() != null) {
					conditionElement.setAttribute("qname", lookupStep.getParent().getQName().toString());
				}
				conditionElement.setTextContent(lookupStep.toString());
			}
		}

		return element;
	}

}
