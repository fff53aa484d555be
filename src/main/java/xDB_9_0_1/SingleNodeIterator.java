/*
 * Node set holding exactly one node, rootNode. First and boolean access return it at index 1,
 * getLastNode always returns null, and getSize fixes size at 1 on every call.
 */
package xDB_9_0_1;

public class SingleNodeIterator extends AbstractNodeSet
{
    public SingleNodeIterator() throws QueryException
    {
    }

    @Override
    public XmlNode getFirstNode() throws QueryException
    {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException
    {
        cachedNode = rootNode;
        cachedIndex = 1;
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException
    {
        return null;
    }

    @Override
    public int getSize() throws QueryException
    {
        size = 1;
        return size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException
    {
        // The copy carries no cursor state; it starts again from rootNode.
        return new SingleNodeIterator();
    }
}
