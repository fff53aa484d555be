package xDB_9_0_1;

/**
 * The concrete node type of a parsed index path. Value children and steps are kept by
 * IndexPathSpec; this class adds the factory the parser builds its nodes with.
 */
public final class IndexSpec extends IndexPathSpec<IndexSpec>
{
    public static final NodeFactory<IndexSpec> FACTORY = new NodeFactory<IndexSpec>() {
        @Override
        public IndexSpec create(final boolean descendant, final boolean selfAxis, final boolean attribute,
                final boolean metadata, final IndexSpec firstChildValue, final IndexSpec nextSiblingValue,
                final IndexSpec firstChildStep, final IndexSpec nextSiblingStep, final int type,
                final String uri, final String localName, final int cardinality,
                final FullTextIndexer fullTextInfo) {
            return new IndexSpec(descendant, selfAxis, attribute, metadata, firstChildValue, nextSiblingValue,
                    firstChildStep, nextSiblingStep, type, uri, localName, cardinality, fullTextInfo);
        }
    };

    public IndexSpec(final boolean descendant, final boolean selfAxis, final boolean attribute,
            final boolean metadata, final IndexSpec firstChildValue, final IndexSpec nextSiblingValue,
            final IndexSpec firstChildStep, final IndexSpec nextSiblingStep, final int type, final String uri,
            final String localName, final int cardinality, final FullTextIndexer fullTextInfo) {
        super(descendant, selfAxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep,
                nextSiblingStep, type, uri, localName, cardinality, fullTextInfo);
    }

    @Override
    public IndexSpec getSelf() {
        return this;
    }

    /**
     * True for a value marked optional ('?'): the index then also holds entries for nodes that
     * lack the value, so it cannot tell whether the value exists.
     */
    public boolean isMissing() {
        return getCardinality() == 1;
    }
}
