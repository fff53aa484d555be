package xDB_9_0_1;

import com.minetra.query.interfaces.MinetraXQueryQueryIf;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The statically known namespaces of a query: a chain of scopes, each binding prefixes to
 * namespace URIs. The empty prefix holds the default element namespace. An unbound prefix
 * resolves to the empty string.
 */
public class NamespaceBindings {

	/** The namespace of the engine's own functions and options. */
	public static final String ENGINE_NAMESPACE = MinetraXQueryQueryIf.MINETRA_PARALLEL.getNamespaceURI();

	/** The prefix bound to the engine's namespace. */
	public static final String ENGINE_PREFIX = MinetraXQueryQueryIf.MINETRA_PARALLEL.getPrefix();

	private Scope current;

	public NamespaceBindings() {
		Scope predeclared = new Scope(null);
		predeclared.declare("xml", "http://www.w3.org/XML/1998/namespace");
		predeclared.declare("xs", "http://www.w3.org/2001/XMLSchema");
		predeclared.declare("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		predeclared.declare("fn", "http://www.w3.org/2005/xpath-functions");
		predeclared.declare("local", "http://www.w3.org/2005/xquery-local-functions");
		predeclared.declare(ENGINE_PREFIX, ENGINE_NAMESPACE);
		predeclared.declare("", "");
		current = new Scope(predeclared);
	}

	/**
	 * A name in the engine's namespace.
	 */
	public static QName createQName(String localName) {
		return new QName(ENGINE_NAMESPACE, localName, ENGINE_PREFIX);
	}

	/**
	 * The innermost scope.
	 */
	public Scope getScope() {
		return current;
	}

	/**
	 * Opens a nested scope, as for the namespace attributes of an element constructor.
	 */
	public Scope pushScope() {
		current = new Scope(current);
		return current;
	}

	/**
	 * Closes the innermost scope and returns it.
	 */
	public Scope popScope() {
		Scope closed = current;
		if (current.parent != null) {
			current = current.parent;
		}
		return closed;
	}

	/**
	 * Binds the prefix in the innermost scope; the empty prefix sets the default element
	 * namespace.
	 */
	public void declare(String prefix, String uri) {
		current.declare(prefix, uri);
	}

	/**
	 * The URI bound to the prefix, or the empty string when it is unbound.
	 */
	public String lookupNamespace(String prefix) {
		return current.lookupUri(prefix);
	}

	/**
	 * One level of namespace bindings, falling back to its enclosing scope.
	 */
	public static class Scope {
		private final Scope parent;
		private final Map<String, String> bindings = new HashMap<String, String>();

		public Scope(Scope parent) {
			this.parent = parent;
		}

		public Scope getParent() {
			return parent;
		}

		public void declare(String prefix, String uri) {
			bindings.put(prefix == null ? "" : prefix, uri == null ? "" : uri);
		}

		/** The bindings made in this scope itself, by prefix. */
		public Map<String, String> getDeclarations() {
			return bindings;
		}

		/**
		 * The URI bound to the prefix in this scope or an enclosing one; the empty string when
		 * it is unbound.
		 */
		public String lookupUri(String prefix) {
			String key = prefix == null ? "" : prefix;
			for (Scope scope = this; scope != null; scope = scope.parent) {
				String uri = scope.bindings.get(key);
				if (uri != null) {
					return uri;
				}
			}
			return "";
		}
	}
}
