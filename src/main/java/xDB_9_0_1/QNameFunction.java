/*
 * Implements fn:QName, which takes exactly two arguments. It trims the namespace URI and the
 * lexical name and rejects a prefixed name with an empty URI with FOCA0002. It also raises
 * FOCA0002 for a lexically invalid QName and otherwise builds the QName value from the URI and the
 * name.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * fn:QName()
 */
public class QNameFunction extends FunctionCallExpr
{

	private final static SequenceType[] signatures = new SequenceType[]{
	                                                                           SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
	                                                                           SequenceType.ofSchemaType((short) 318)
	};

	public boolean acceptsArgCount(int nargs)
	{
		return nargs == 2;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args)
	{
		// A null first argument counts as the empty namespace, so a null URI with "p:a" fails
		// here, while a null URI with "a" goes on to the validity check.
		String namespaceUri = args[0] == null ? "" : args[0].asString().trim();
		String qname = args[1].asString().trim();

		if (namespaceUri.length() == 0 && qname.indexOf(':') != -1) {
			throw new MinetraXQueryTypeException(info, "FOCA0002",
			                                   "invalid second argument to function fn:QName(): argument contains a ':', but the namespace URI is empty");
		}
		if (!XmlNames.isValidQName(qname, false)) {
			throw new MinetraXQueryTypeException(null, "FOCA0002", "Not a legal xs:QName " + qname);
		}

		return QNameValue.fromUriAndName(namespaceUri, qname);
	}

	@Override
	public boolean acceptsNullArgs()
	{
		return false;
	}

	public SequenceType getSignature()
	{
		return SequenceType.ofSchemaType((short) 332);
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc)
	{
		return signatures;
	}
}
