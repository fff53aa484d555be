package xDB_9_0_1;

import java.util.LinkedList;

/**
 * A shorthand pointer: a bare name that selects the element whose ID it is.
 */
public class ShorthandPointer extends Expression {

    private final String id;

    public ShorthandPointer(Object id) throws QueryException {
        this.id = id == null ? null : id.toString();
    }

    @Override
    public XPathValue evaluate() throws QueryException {
        LinkedList<Object> found = new LinkedList<>();
        if (id != null) {
            IdNodeSet.collectIds(context, id, found);
        }
        return new NodeSetValue(new ListNodeIterator(found));
    }
}
