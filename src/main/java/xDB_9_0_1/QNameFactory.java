package xDB_9_0_1;

import javax.xml.namespace.QName;

/**
 * Builds the names under which the built-in functions are registered: the standard functions,
 * the operators (which a query cannot call by name) and the engine's own functions.
 */
public final class QNameFactory {

	/** The namespace of the standard functions. */
	public static final String FUNCTION_NAMESPACE = "http://www.w3.org/2005/xpath-functions";

	/** The namespace of the operator functions, which no query prefix is bound to. */
	public static final String OPERATOR_NAMESPACE = "http://www.w3.org/2005/xpath-functions/op";

	private QNameFactory() {
	}

	/**
	 * A standard function, in the fn namespace.
	 */
	public static QName function(String localName) {
		return new QName(FUNCTION_NAMESPACE, localName, "fn");
	}

	/**
	 * An operator function, in the op namespace.
	 */
	public static QName operator(String localName) {
		return new QName(OPERATOR_NAMESPACE, localName, "op");
	}

	/**
	 * A function of the engine, in its own namespace.
	 */
	public static QName xdb(String localName) {
		return NamespaceBindings.createQName(localName);
	}
}
