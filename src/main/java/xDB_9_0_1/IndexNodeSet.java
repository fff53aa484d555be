/*
 * Represents the nodes an index returns for one key, finding the index by walking up from the
 * context node. getNodeForBoolean starts a fresh iteration and keeps the iterator in nodeIterator,
 * and each later getLastNode call returns the following node until none remain, so the two must be
 * called in that order.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexIf;

import org.w3c.dom.Node;

public class IndexNodeSet extends AbstractNodeSet {

	private String indexName;
	private String key;

	/**
	 * Transient, so it is not serialized; it holds the iteration started by getNodeForBoolean.
	 */
	private transient MinetraNodeIteratorIf nodeIterator;

	public IndexNodeSet(String indexName,String key) throws QueryException {
		this.indexName=indexName;
		this.key=key;
		ordered=true;
		nodeIterator=null;
	}

	private MinetraIndexIf getIndex(String indexName) {
		Node node=(Node) contextNode;
		MinetraIndexIf index=null;
		// Walk up from the context node until an index with the given name is found or the root node is reached
		for(;node!=null;node=(node instanceof StoredDocument)?((StoredDocument) node).getOwnerLibrary():node.getParentNode()) {
			if(node instanceof AbstractNode) {
				IndexList indexList=((AbstractNode) node).getIndexListIfAny();
				if(indexList!=null) {
					index=indexList.getIndex(indexName);
					if(index!=null)
						return index;
				}
				if(node==rootNode)
					return null;
			}
		}
		return null;
	}

	@Override
	public XmlNode getFirstNode() throws QueryException {
		MinetraIndexIf index=getIndex(indexName);
		XmlNode minNode=null;
		XmlNode node=null;
		if(index!=null) {
			MinetraNodeIteratorIf nIterator=index.getNodesByKey(key);
			while(nIterator.hasNext()) {
				node=(XmlNode) nIterator.next();
				if(NodeComparator.compareDocumentOrder(node,minNode)==-1)
					minNode=node;
			}
		}
		return minNode;
	}

	@Override
	public XmlNode getNodeForBoolean() throws QueryException {
		MinetraIndexIf index=getIndex(indexName);
		cachedNode=null;
		cachedIndex=0;
		if(index!=null) {
			nodeIterator=index.getNodesByKey(key);
			if(nodeIterator.hasNext()) {
				cachedNode=(XmlNode) nodeIterator.next();
				cachedIndex++;
			}
		}
		return cachedNode;
	}

	@Override
	public XmlNode getLastNode() throws QueryException {
		if((nodeIterator!=null) && (nodeIterator.hasNext())) {
			cachedNode=(XmlNode) nodeIterator.next();
			cachedIndex++;
			return cachedNode;
		}
		cachedNode=null;
		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException {
		// A size of -1 means not yet computed; the count from the index iterator is cached after
		// the first call.
		if(size!=-1)
			return size;
		size=0;
		MinetraIndexIf index=getIndex(indexName);
		if(index!=null) {
			MinetraNodeIteratorIf nIterator=index.getNodesByKey(key);
			size=nIterator.size();
		}
		return size;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
		return new IndexNodeSet(indexName,key);
	}
}
