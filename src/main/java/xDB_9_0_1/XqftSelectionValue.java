/*
 * Wraps a full-text selection predicate and its query context as an atomic value, compiling the
 * predicate into a Query on first use. It has no data model type or node type, and asking for
 * either throws an internal exception.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import org.apache.lucene.analysis.Analyzer;

public class XqftSelectionValue extends AtomicValue
{

    private final SelectionPredicate selection;

    private final XQueryContext context;

    private Query compiledSelection;

    public XqftSelectionValue(XQueryContext context, SelectionPredicate selection)
    {
        this.selection = selection;
        this.context = context;
    }

    /**
     * The first compiled Query is cached and returned on later calls, even when they pass a
     * different context, analyzer or options.
     */
    public Query compile(XQueryContext context, Analyzer analyzer, ExprOptions options)
    {
        if(compiledSelection == null)
            compiledSelection = selection.compile(context, analyzer, options);
        return compiledSelection;
    }

    public XQueryContext getContext()
    {
        return context;
    }
    
    public short getDataModelType()
    {
        throw new MinetraXQueryInternalException("XQueryXqftSelectionValue does not have a data model type");
    }

    public String getXQueryTypeName()
    {
        return "minetra:valueXqftSelection";
    }

    public short getNodeType()
    {
        throw new MinetraXQueryInternalException("XQueryXqftSelectionValue is not a node");
    }
    
    @Override
    public String toString()
    {
        // A null selection prints as an empty string.
        if(selection == null)
            return "";
        return selection.toString();
    }

    @Override
    public int hashCode()
    {
        // Every instance has the same hash code.
        return 4321;
    }
}
