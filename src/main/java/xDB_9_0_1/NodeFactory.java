/*
 * Builds one T from the given flags, four T links (left, right, far left, far right), a type, id,
 * values string, document number and full-text info.
 */
package xDB_9_0_1;

public interface NodeFactory<T extends IndexPathSpec<T>>
{
    T create(final boolean unary,
             final boolean category,
             final boolean closeLeft,
             final boolean closeRight,
             final T left,
             final T right,
             final T farLeft,
             final T farRight,
             final int type,
             final String id,
             final String values,
             final int document,
             final FullTextIndexer fullTextInfo);
}
