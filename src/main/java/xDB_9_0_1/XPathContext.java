/*
 * Serves XPath evaluation with a root node plus namespace, function and variable maps, all created
 * only when first written. The constructor records the root session's open page id, and every
 * accessor except getNodeBuffer and getNewNode compares it with the current id and throws
 * MinetraException 1003 when they differ, so a context is usable only while that page stays open.
 * Namespace prefixes resolve first through local namespaces, then through the bindings added with
 * addNamespaceBinding. Typed addVariableBinding overloads wrap their argument before storing it
 * through bindVariable.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Context for XPath evaluation.
 */
public class XPathContext implements com.minetra.xpath.interfaces.MinetraXPathContextIf, NodeContext
{
	/**
	 * Open page id of the root's session at construction, compared by checkVersion on each access.
	 */
	private long snapshotVersion;
	private Node absoluteRoot;
	private HashMap namespaceBindings;
	/**
	 * Maps function names to class names
	 */
	private HashMap functionBindings;
	private HashMap variableBindings;
	private HashMap localNamespaces;

	/**
	 * Creates a new <tt>XPathContext</tt> instance.
	 * @param absoluteRoot the root that may be referenced by paths that start with '/'.
	 */

	public XPathContext( Node absoluteRoot )
	{
		this.absoluteRoot = absoluteRoot;

		snapshotVersion = currentVersion();
	}

	private long currentVersion()
	{
		// The root must be a StoredNode, otherwise this throws ClassCastException; a null root fails
		// already in the constructor.
		return ( (StoredNode )absoluteRoot ).getSession().getOpenPageId();
	}

	private void checkVersion()
	{
		if ( snapshotVersion != currentVersion() ) {
			throw new MinetraException( 1003 );
		}
	}

	public Node getRootNode()
	{
		checkVersion();
		return absoluteRoot;
	}

	public String getNamespaceForPrefix( String prefix )
	{
		checkVersion();
		// A local mapping hides a global one for the same prefix; null means neither map has it.
		String result = null;
		if ( localNamespaces != null ) {
			result = (String )localNamespaces.get( prefix );
		}
		if ( result == null && namespaceBindings != null ) {
			result = (String )namespaceBindings.get( prefix );
		}
		return result;
	}

	public void putNamespace( String prefix, String uri )
	{
		checkVersion();
		if ( localNamespaces == null ) {
			localNamespaces = new HashMap<String, String>( );
		}
		localNamespaces.put( prefix, uri );
	}

	public void clearNamespaces()
	{
		// Only local namespaces are cleared; bindings from addNamespaceBinding stay.
		checkVersion();
		if ( localNamespaces != null ) {
			localNamespaces.clear();
		}
	}

	/**
	 * Looks up the given key in functionBindings, filled by addFunctionBinding; null when none was
	 * added.
	 */
	public String getPrefixForNamespace( String functionName )
	{
		checkVersion();
		if ( functionBindings != null ) {
			return (String )functionBindings.get( functionName );
		}

		return null;
	}

	/**
	 * Reads variableBindings; bindVariable accepts any Object, so a stored value that is not an
	 * XPathValue throws ClassCastException here.
	 */
	public XPathValue getNamespaceMap( String varName )
	{
		checkVersion();
		if ( variableBindings != null ) {
			return (XPathValue )variableBindings.get( varName );
		}
		return null;
	}

	/**
	 * Always null, with no version check.
	 */
	public Node getNodeBuffer()
	{
		return null;
	}

	public Node getNewNode()
	{
		return null;
	}

	public void addNamespaceBinding( String prefix, String uri )
	{
		checkVersion();
		if ( namespaceBindings == null ) {
			namespaceBindings = new HashMap<String, String>( );
		}

		namespaceBindings.put( prefix, uri );
	}

	public void addFunctionBinding( String methodName, String className )
	{
		checkVersion();
		if ( functionBindings == null ) {
			functionBindings = new HashMap<String, String>( );
		}

		functionBindings.put( methodName, className );
	}

	public void bindVariable( String name, Object binding )
	{
		checkVersion();
		if ( variableBindings == null ) {
			variableBindings = new HashMap<String, Object>( );
		}

		variableBindings.put( name, binding );
	}

	public void addVariableBinding( String name, boolean binding )
	{
		checkVersion();
		bindVariable( name, new XPathBoolean( binding ) );
	}

	public void addVariableBinding( String name, double binding )
	{
		checkVersion();
		bindVariable( name, new XPathNumber( binding ) );
	}

	public void addVariableBinding( String name, String binding )
	{
		checkVersion();
		bindVariable( name, new StringValue( binding ) );
	}

	/**
	 * Iterators are adapted and wrapped as a NodeSetValue, as is done for location iterators
	 * below.
	 */
	public void addVariableBinding( String name, MinetraNodeIteratorIf binding )
	{
		checkVersion();
		bindVariable( name, new NodeSetValue( new NodeIteratorAdapter( binding ) ) );
	}

	public void addVariableBinding( String name, MinetraLocationIteratorIf binding )
	{
		checkVersion();
		bindVariable( name, new NodeSetValue( new LocationIteratorAdapter( binding ) ) );
	}
}
