package xDB_9_0_1;

/**
 * Placeholder for session-bound values, such as nodes.
 */
public class SessionBoundValue extends AbstractValue
{
    private final Item value;

    /**
     * Wrap the specified non-null item.
     */
    public SessionBoundValue(Item val)
    {
        assert val != null;
        this.value = val;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Item computeItem() { return this.value; }

    /**
     * A node is imported into the given session and wrapped anew. Other items do not depend on a
     * session, so this same instance is returned.
     */
    public Value withSession(AbstractSession session)
    {
        if(value.isNode())
        {
            return new SessionBoundValue(session.copyObject(value.getNode()));
        }
        return this;
    }
}
