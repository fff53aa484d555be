package xDB_9_0_1;

import org.w3c.dom.Node;

/** 
 * <dl>
 * <dt>Purpose: This class is a place holder for the information in the
 * context that is needed to evaluate a query.</dt>
 * </dl>
 **/
 
public interface NodeContext {
	
	/** 
    *  <p>Purpose : Returns the root node.</p>
	 * @return the root node.
    **/ 
	public Node getRootNode();
	
	
	/**
	 * Looks up a prefix in the bindings that putNamespace adds and clearNamespaces removes.
	 */
	public String getNamespaceForPrefix(String prefix);
	
	
	public void putNamespace(String prefix, String uri);
	
	/** 
    *  <p>Purpose : Clear the current namespace bindings.</p>
    **/ 
	public  void  clearNamespaces(); 

	/** 
    *  <p>Purpose : Returns the prefix for namespace.</p>
    *  <p>Description :</p>
    *  <p>Returns the prefix for namespace uri as a string.</p>
    * @param uri
	* @return  the prefix for namespace uri as a string.
    **/ 
	public String getPrefixForNamespace(String uri);
	
	/**
	 * Returns the namespace mapping for a prefix as an XPathValue.
	 */
	public XPathValue getNamespaceMap(String prefix);
	
	/** 
    *  <p>Purpose : Returns the new node.</p>
	 * @return the new node.
    **/ 
	public Node getNewNode();
	
	/** 
    *  <p>Purpose : Returns the node buffer.</p>
	 * @return the node buffer.
    **/ 
	public Node getNodeBuffer();
	

}
