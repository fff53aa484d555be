package xDB_9_0_1;

/**
 * Base of the leaf conditions of a path predicate: tests of a node against a value, a name or a
 * position. A condition that has a value slot gets its value computed once per evaluation of the
 * path, into the ConditionValue of that slot.
 */
public abstract class ExistsCondition extends QueryCondition
{
    public ExistsCondition(final short type, final boolean negated)
    {
        super(type, negated);
    }

    /**
     * Computes the value of this condition into its slot. True when the value leaves nothing to
     * look up, so that the condition cannot hold.
     */
    @Override
    public boolean matches(final XQueryContext context, final ConditionValue[] cvs)
    {
        final int slot = getValueIndex();
        if (slot < 0 || cvs == null || slot >= cvs.length || cvs[slot] == null)
        {
            return false;
        }
        return cvs[slot].evaluate(context, this);
    }

    /**
     * The type under which a counting (position) condition reads its value: 0 selects the one
     * position the value names, other types every position up to it (see
     * ResultSequence.countUpTo).
     */
    public int getCountLimit()
    {
        return getSubtype();
    }

    /**
     * True for a condition that looks up each value of a sequence as a key of its own, without a
     * comparison; the conditions of a path compare their values instead.
     */
    public boolean isValueSetLookup()
    {
        return false;
    }

    /**
     * True for a condition that compares a node with one string, such as starts-with or a
     * full-text match against a string.
     */
    public boolean isNodeValueCondition()
    {
        return isStartsWith() || isFullText();
    }
}
