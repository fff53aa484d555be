/*
 * An empty node set: every node accessor returns null, the size is 0, and copying returns the same
 * instance since there is no state to copy.
 */
package xDB_9_0_1;

public class NullNode extends AbstractNodeSet {
  public NullNode() throws QueryException {
  }

  @Override
  public XmlNode getFirstNode() throws QueryException {
    return null;
  }

  @Override
  public XmlNode getNodeForBoolean() throws QueryException {
    return null;
  }

  @Override
  public XmlNode getLastNode() throws QueryException {
    return null;
  }

  @Override
  public int getSize() throws QueryException {
    return 0;
  }

  @Override
  public AbstractNodeSet copyNodeSet() throws QueryException {
    return this;
  }
}
