/*
 * A sequence of at most one item: nextItem returns computeItem's result on its first call and null
 * on every later call.
 */
package xDB_9_0_1;

/**
 * Base class for ResultSequences that return at most one item. 
 */
public abstract class SingleItemSequence extends ResultSequence 
{
    
    private boolean consumed;
    
    public SingleItemSequence(XQueryStackTraceElementImpl info, XQueryContext context) {
        super(info, context);
    }

    @Override
    public final Item nextItem() {
        if ( this.consumed ) {
            return null;
        }
        this.consumed = true;
        return this.computeItem();
    }
    
    @Override
    public abstract Item computeItem();

    @Override
    public long getCount() {
        // Calls computeItem again rather than reading a cached item, so the count does not depend
        // on whether nextItem already ran.
        return computeItem()==null ? 0 : 1;
    }        
    
    @Override
    public int getProperties() {
        return 15;
    }    
}
