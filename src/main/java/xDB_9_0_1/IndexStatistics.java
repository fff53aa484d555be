package xDB_9_0_1;

import org.w3c.dom.Element;

/**
 * Statistics of an index.
 * 
 */
public class IndexStatistics
{
	/**
	 * The number of keys in the index.
	 */
	private final long numberOfKeys;
	/**
	 * The number of nodes in the index.
	 */
	private final long numberOfNodes;
	/**
	 * Ratio of numberOfNodes/numberOfKeys
	 */
	private final double indexNodesPerKeyRatio;

	/**
	 * Creates statistics container that is initialized with the given values.
	 * 
	 * @param numberOfKeys the number of keys in the index.
	 * @param numberOfNodes the number of nodes in the index.
	 * @param indexNodesPerKeyRatio ratio of numberOfNodes/numberOfKeys
	 */
	public IndexStatistics(long numberOfKeys, long numberOfNodes, double indexNodesPerKeyRatio)
	{
		// The ratio is stored as given and is not derived from the two counts. No division happens
		// here, so zero keys raise no error.
		this.indexNodesPerKeyRatio = indexNodesPerKeyRatio;
		this.numberOfKeys = numberOfKeys;
		this.numberOfNodes = numberOfNodes;
	}

	/**
	 * Gets the number of keys in the index.
	 */
	public long getNumberOfKeys()
	{
		return this.numberOfKeys;
	}

	/**
	 * Gets the number of nodes in the index.
	 */
	public long getNumberOfNodes()
	{
		return this.numberOfNodes;
	}

	/**
	 * Gets the ratio of #nodes/#keys in the index.
	 */
	public double getIndexNodesPerKeyRatio()
	{
		return this.indexNodesPerKeyRatio;
	}

	/**
	 * Writes the statistics as attributes of the given element.
	 */
	public void writeAttributes(Element element)
	{
		element.setAttribute("numberofkeys", Long.toString(this.numberOfKeys));
		element.setAttribute("numberofnodes", Long.toString(this.numberOfNodes));
		// Double.toString writes 2.5 as "2.5" and a NaN ratio as "NaN".
		element.setAttribute("indexnodesperkeyratio", Double.toString(this.indexNodesPerKeyRatio));
	}
}
