package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.lucene.analysis.Analyzer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A leaf condition that compares a value of the node with the value of an expression: a value
 * or general comparison, starts-with, or a full-text match. Subtype 0 compares the node's own
 * value, subtype 7 the value of its attribute of the condition's name, and subtype 10 a metadata
 * value of the given key. An index key part answers the condition when it indexes that same
 * value.
 */
public class ValuePredicate extends ExistsCondition
{
    /**
     * Key of the metadata value compared, or null.
     */
    private final String metadataKey;

    /**
     * Expression giving the options of a full-text match, or null.
     */
    private AbstractFunction ftsOptions;

    public ValuePredicate(final short type, final boolean negated, final String metadataKey)
    {
        super(type, negated);
        this.metadataKey = metadataKey;
    }

    public String getMetadataKey()
    {
        return metadataKey;
    }

    public void setFtsOptions(final AbstractFunction ftsOptions)
    {
        this.ftsOptions = ftsOptions;
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    @Override
    public ValuePredicate asSteps()
    {
        return this;
    }

    /**
     * The expression the node's value is compared with.
     */
    public AbstractFunction getLeafValue()
    {
        return getExpression();
    }

    /**
     * Evaluates the full-text options to their string form; null when there are none.
     */
    public String evaluate(final XQueryContext context)
    {
        if (ftsOptions == null)
        {
            return null;
        }
        final Item options = ftsOptions.evaluate(context, false).computeItem();
        return options == null ? null : options.asString();
    }

    // A lower bound (> or >=) starts an ascending scan, an upper bound (< or <=) a descending one.

    public boolean isAscendingStrict()
    {
        return isGreaterThan();
    }

    public boolean isAscendingOrEqual()
    {
        return isGreaterOrEqual();
    }

    public boolean isDescendingStrict()
    {
        return isLessThan();
    }

    public boolean isDescendingOrEqual()
    {
        return isLessOrEqual();
    }

    private boolean isLowerBound()
    {
        return isAscendingStrict() || isAscendingOrEqual();
    }

    private boolean isUpperBound()
    {
        return isDescendingStrict() || isDescendingOrEqual();
    }

    /**
     * Whether the two leaves test the same value of the node.
     */
    private boolean sameTarget(final ValuePredicate other)
    {
        if (getSubtype() != other.getSubtype())
        {
            return false;
        }
        final QName name = getQName();
        final QName otherName = other.getQName();
        if (name == null ? otherName != null : !name.equals(otherName))
        {
            return false;
        }
        return metadataKey == null ? other.metadataKey == null : metadataKey.equals(other.metadataKey);
    }

    /**
     * Whether other closes the range this leaf opens: it tests the same value, is not negated,
     * has a value slot, and bounds the other side (a lower bound when descending is set, an upper
     * bound otherwise).
     */
    public boolean canJoinWith(final ValuePredicate other, final boolean descending, final ConditionValue[] preds)
    {
        if (other == this || other.isNegated() || !sameTarget(other) || other.getValueIndex() < 0)
        {
            return false;
        }
        if (preds != null && (other.getValueIndex() >= preds.length || preds[other.getValueIndex()] == null))
        {
            return false;
        }
        return descending ? other.isLowerBound() : other.isUpperBound();
    }

    /**
     * Checks that right and this leaf bound one range of the same value, so that one index scan
     * covers both.
     */
    public boolean mergeRange(final ValuePredicate right, final boolean descending, final ConditionValue[] preds)
    {
        return canJoinWith(right, descending, preds);
    }

    public boolean matchesIndex(final XQueryContext context, final IndexSpec value, final AbstractIndex index,
                                final int indexValueType, final boolean indexIsFullText, final ConditionValue[] preds,
                                final PlanVisitor polnDebug, final PageCacheProvider queryPlanDebug)
    {
        return createOptimized(context, value, index, indexValueType, indexIsFullText, preds, false, polnDebug,
                queryPlanDebug) == this;
    }

    /**
     * Whether the key part value indexes the value this leaf tests. Without a value spec the key
     * is the value of the indexed node itself.
     */
    private boolean matchesKeyPart(final IndexSpec value)
    {
        switch (getSubtype())
        {
            case 0:
                return value == null;
            case 7:
                return value != null && value.isAttribute() && value.matchesNode(this);
            case 10:
                return value != null && value.isMetadata() && metadataKey != null
                        && metadataKey.equals(value.getLocalName());
            default:
                return false;
        }
    }

    /**
     * Whether the value of the comparison has the type of the key part's keys. A value comparison
     * compares the node's value as a string, so only string keys answer it.
     */
    private boolean matchesKeyType(final int indexValueType, final ConditionValue[] preds)
    {
        final int slot = getValueIndex();
        if (slot < 0 || preds == null || slot >= preds.length || preds[slot] == null)
        {
            return false;
        }
        return (!isKeywordComparison() || indexValueType == 0) && preds[slot].matchesIndexType(indexValueType);
    }

    /**
     * Whether the full-text index finds the nodes that the search without an index finds: its
     * words are those of that search's analyzer (lower-cased, no stop words left out), it keeps
     * the word positions that phrases and distances need, and an element's words leave its
     * attributes out. The index scores a hit among all the nodes it holds, unlike the search in
     * one node's text, so it does not answer where the query asks for scores.
     */
    private static boolean fitsSearch(final XQueryContext context, final AbstractIndex index)
    {
        if (context.needsScore() || !(index instanceof FullTextIndex) || !index.hasPosition()
                || (index.getOptions() & MinetraIndexIf.FTI_INCLUDE_ATTRIBUTES) != 0)
        {
            return false;
        }
        final Analyzer analyzer = ((FullTextIndex) index).getAnalyzer();
        return analyzer instanceof MinetraStandardAnalyzer && ((MinetraStandardAnalyzer) analyzer).isLowerCase()
                && !((MinetraStandardAnalyzer) analyzer).isFilterStopWords();
    }

    /**
     * Returns this leaf when the key part answers it: the leaf is not negated, has a value, tests
     * the value the key part holds, and is a full-text condition exactly when the index is a
     * full-text index that fits the search; a comparison's value must have the type of the keys.
     * The choice is reported to the plan listener.
     */
    @Override
    public QueryCondition createOptimized(final XQueryContext context, final IndexSpec value, final AbstractIndex index,
                                          final int indexValueType, final boolean indexIsFullText,
                                          final ConditionValue[] preds, final boolean fromSlashSlash,
                                          final PlanVisitor polnDebug, final PageCacheProvider queryPlanDebug)
    {
        final boolean fullText = isFullText() || isFtContains();
        final boolean usable = !isNegated()
                && (getExpression() != null || getSelectPredicate() != null)
                && fullText == indexIsFullText
                && matchesKeyPart(value)
                && (fullText ? fitsSearch(context, index)
                        : !isAnyComparison() || matchesKeyType(indexValueType, preds));
        if (queryPlanDebug != null)
        {
            queryPlanDebug.getPageCache().emitCall(index, usable, value, this);
        }
        return usable ? this : null;
    }

    /**
     * The values of the node that the comparison reads; null when the node has none.
     */
    private String nodeValue(final Item node)
    {
        if (!node.isNode())
        {
            return node.asString();
        }
        final Node domNode = node.getNode();
        switch (getSubtype())
        {
            case 7:
            {
                if (domNode.getNodeType() != Node.ELEMENT_NODE || getQName() == null)
                {
                    return null;
                }
                final Element element = (Element) domNode;
                final String uri = getQName().getNamespaceURI();
                final String local = getQName().getLocalPart();
                if (!element.hasAttributeNS(uri == null || uri.length() == 0 ? null : uri, local))
                {
                    return null;
                }
                return element.getAttributeNS(uri == null || uri.length() == 0 ? null : uri, local);
            }
            case 10:
                return domNode instanceof MinetraLibraryChildIf && metadataKey != null
                        ? ((MinetraLibraryChildIf) domNode).getMetadata().get(metadataKey) : null;
            default:
                return domNode.getTextContent();
        }
    }

    private int compare(final String nodeValue, final Item operand, final EvalContext result)
    {
        if (operand.isNumber())
        {
            return Double.compare(Double.parseDouble(nodeValue.trim()), operand.asDouble());
        }
        return new StringAtomicValue(nodeValue).compareValue(operand, result.getCollator());
    }

    private boolean holds(final int comparison)
    {
        if (isEqual())
        {
            return comparison == 0;
        }
        if (isLessThan())
        {
            return comparison < 0;
        }
        if (isLessOrEqual())
        {
            return comparison <= 0;
        }
        if (isGreaterThan())
        {
            return comparison > 0;
        }
        if (isGreaterOrEqual())
        {
            return comparison >= 0;
        }
        return false;
    }

    /**
     * 1.0 when the node's value compares as the condition requires with one of the operand
     * values (any of them for a general comparison), -1.0 otherwise. A value that cannot be
     * compared with an operand does not match it.
     */
    @Override
    public double evaluateNumber(final EvalContext result, final Item node, final NodeStep step,
                                 final int contextPosition)
    {
        if (isFullText() || isFtContains())
        {
            throw new MinetraXQueryInternalException(result.getStaticInfo(),
                    "A full-text condition is only evaluated through a full-text index: " + describe());
        }
        final String value = nodeValue(node);
        if (value == null)
        {
            return -1.0D;
        }
        final ConditionValue operands = resolveValue(result);
        final Iterator<Item> values = operands.valueIterator();
        while (values.hasNext())
        {
            final Item operand = values.next();
            if (operand == null)
            {
                continue;
            }
            if (isStartsWith())
            {
                if (value.startsWith(operand.asString()))
                {
                    return 1.0D;
                }
                continue;
            }
            try
            {
                if (holds(compare(value, operand, result)))
                {
                    return 1.0D;
                }
            }
            catch (NumberFormatException notComparable)
            {
                // this operand cannot match the node's value
            }
        }
        return -1.0D;
    }

    @Override
    public void printBody(final PrintWriter printStream, final boolean escape)
    {
        if (getSubtype() == 7 && getQName() != null)
        {
            printStream.print('@');
            printStream.print(getQName().toString());
        }
        else if (metadataKey != null)
        {
            printStream.print("%{");
            printStream.print(metadataKey);
            printStream.print('}');
        }
        else
        {
            printStream.print('.');
        }
        printStream.print(' ');
        printStream.print(getTypeAsString());
        printStream.print(" $");
        printStream.print(getValueIndex());
    }
}
