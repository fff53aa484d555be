/*
 * Immutable xs:QName value that stores a namespace URI and the lexical name, either "prefix:local"
 * or just "local". Every factory trims the name, resolves its prefix against a namespace scope or
 * a stored node, and passes the result to a constructor that validates the lexical form. The
 * resolvers differ in how they detect an unbound prefix and in which error code they raise.
 * compareValue orders by URI and then by local name, ignoring the prefix, while equals and
 * hashCode use the full lexical name and the URI.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

public final class QNameValue extends AtomicValue
{
	/**
	 * The empty string stands for no namespace; the constructors assert that it is non-null.
	 */
	private final String uri;
	/**
	 * The prefix and local name are derived from this string on each request.
	 */
	private final String qname;

	private QNameValue(String uri, String qname)
	{
		assert uri != null;
		validateQName(qname);
		this.uri = uri;
		this.qname = qname;
	}

	private QNameValue(TypeInfo schemaTypeInfo, String uri, String qname)
	{
		super(schemaTypeInfo);
		assert uri != null;
		validateQName(qname);
		this.uri = uri;
		this.qname = qname;
	}

	private static void validateQName(String qname)
	{
		// Names that fail the lexical check raise FORG0001.
		if (!(XmlNames.isValidQName(qname, false)))
			throw new MinetraXQueryTypeException(null, "FORG0001", new StringBuilder()
					.append("Not a legal xs:QName ").append(qname).toString());
	}

	public static QNameValue fromQName(QName qname)
	{
		String qn;
		// Prefix "x" with local "a" gives "x:a"; an empty prefix gives just "a".
		if (qname.getPrefix().length() != 0)
			qn = new StringBuilder().append(qname.getPrefix()).append(":")
					.append(qname.getLocalPart()).toString();
		else
			qn = qname.getLocalPart();
		return new QNameValue(qname.getNamespaceURI(), qn);
	}

	private static QNameValue resolveQName(NamespaceBindings.Scope scope,
			String name, boolean element)
	{
		// The name is trimmed before splitting, so "  p:a " becomes "p:a".
		name = name.trim();
		int colon = name.indexOf(':');
		String uri;
		if (colon == -1) {
			// An unprefixed element name takes the scope's default namespace; any other unprefixed
			// name gets no namespace.
			uri = element ? scope.lookupUri("") : "";
		} else {
			String prefix = name.substring(0, colon);
			uri = scope.lookupUri(prefix);
			// An empty URI for the prefix counts as unbound here and raises XQDY0074.
			if (uri.length() == 0)
				throw new MinetraXQueryErrorException(null, "XQDY0074",
						new StringBuilder().append(
								"No namespace in scope for QName \"").append(
								name).append('"').toString());
		}
		return new QNameValue(uri, name);
	}

	public static QNameValue parseQName(NamespaceBindings.Scope scope,
			String name)
	{
		return resolveQName(scope, name, false);
	}

	public static QNameValue parseNodeQName(StoredNode context, String name,
			boolean element)
	{
		return parseTypedNodeQName(null, context, name, element);
	}

	public static QNameValue parseTypedNodeQName(TypeInfo schemaTypeInfo,
			StoredNode context, String name, boolean element)
	{
		name = name.trim();
		int colon = name.indexOf(':');
		String uri;
		if (colon == -1) {
			if (element) {
				// Looking up null asks the node for its default namespace; if there is none, the
				// URI becomes "".
				uri = context.lookupNamespaceURI(null);
				if (uri == null)
					uri = "";
			} else {
				uri = "";
			}
		} else {
			uri = context.lookupNamespaceURI(name.substring(0, colon));
			// A prefix the node cannot resolve raises FONS0004.
			if (uri == null) {
				throw new MinetraXQueryErrorException(null, "FONS0004",
						new StringBuilder().append(
								"No namespace in scope for QName \"").append(
								name).append('"').toString());
			}
		}
		return new QNameValue(schemaTypeInfo, uri, name);
	}

	public static Item parseTypedScopeQName(TypeInfo info, NamespaceBindings.Scope scope,
			String name, boolean element)
	{
		name = name.trim();
		int colon = name.indexOf(':');
		String uri;
		if (colon == -1) {
			uri = element ? scope.lookupUri("") : "";
		} else {
			uri = scope.lookupUri(name.substring(0, colon));
			// This resolver tests for null rather than an empty string and raises XPST0081.
			if (uri == null)
				throw new MinetraXQueryErrorException(null, "XPST0081",
						new StringBuilder().append(
								"No namespace in scope for QName \"").append(
								name).append('"').toString());
		}
		return new QNameValue(info, uri, name);
	}

	public static QNameValue parseElementQName(NamespaceBindings.Scope scope,
			String name)
	{
		return resolveQName(scope, name, true);
	}

	public static QNameValue fromUriAndName(String uri, String name)
	{
		name = name.trim();
		return new QNameValue(uri, name);
	}

	/**
	 * Type code 332 is used for both the node type and the type code, and compareValue tests it.
	 */
	public short getNodeType()
	{
		return 332;
	}

	public short getTypeCode()
	{
		return 332;
	}

	@Override
	public String toString()
	{
		return this.qname;
	}

	@Override
	public QNameValue toQName(NamespaceBindings.Scope s)
	{
		// The value is already resolved, so it is returned unchanged in both element and
		// non-element contexts.
		return this;
	}

	public QName toJavaQName()
	{
		return new QName(getURI(), getLocalName(), getPrefix());
	}

	@Override
	public QNameValue toElementQName(NamespaceBindings.Scope aScope)
	{
		return this;
	}

	public String getURI()
	{
		return this.uri;
	}

	public String getQName()
	{
		return this.qname;
	}

	public String getLocalName()
	{
		int colon = this.qname.indexOf(':');
		// "p:a" gives "a", and "a" gives itself.
		return ((colon == -1) ? this.qname : this.qname.substring(colon + 1));
	}

	public String getPrefix()
	{
		int colon = this.qname.indexOf(':');
		return ((colon == -1) ? "" : this.qname.substring(0, colon));
	}

	@Override
	public int compareValue(Item item, StringCollation collator)
	{
		int cmp = 0;
		// Only another value with code 332 is compared here; other items go to the superclass. A
		// null URI sorts first, and the collator, when given, applies to both URI and local name.
		// "p:a" and "q:a" with the same URI compare equal.
		if (item.getNodeType() == 332) {
			QNameValue otherName = item.toQName(null);
			String uri1 = getURI();
			String uri2 = otherName.getURI();
			if (uri1 == null) {
				if (uri2 != null)
					cmp = -1;
			} else if (uri2 == null) {
				cmp = 1;
			} else if (collator == null)
				cmp = uri1.compareTo(uri2);
			else
				cmp = collator.compare(uri1, uri2);
			if (cmp == 0)
				if (collator == null)
					cmp = getLocalName().compareTo(otherName.getLocalName());
				else
					cmp = collator.compare(getLocalName(), otherName
							.getLocalName());
			return cmp;
		}
		return super.compareValue(item, collator);
	}

	public String getXQueryTypeName()
	{
		return "xs:QName";
	}

	@Override
	public int hashCode()
	{
		return 31 * this.qname.hashCode() + this.uri.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// The superclass check runs first; the field checks below also accept null names and URIs.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		QNameValue other = (QNameValue) obj;
		if (this.qname == null) {
			if (other.qname != null)
				return false;
		} else if (!this.qname.equals(other.qname))
			return false;
		if (this.uri == null) {
			if (other.uri != null)
				return false;
		} else if (!this.uri.equals(other.uri))
			return false;
		return true;
	}
}
