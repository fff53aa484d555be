package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import javax.xml.namespace.QName;

/**
 * Base class of the named node constructors. The name is either known statically or computed by
 * a name expression, which is resolved in the namespace scope of the constructor.
 */
public abstract class ConstructorExpr extends AbstractFunction {

	protected final AbstractFunction nameExpr;

	protected final AbstractFunction contentExpr;

	protected final NamespaceBindings.Scope scope;

	protected final QName name;

	public ConstructorExpr(XQueryStackTraceElementImpl info, AbstractFunction nameExpr, AbstractFunction contentExpr,
			NamespaceBindings.Scope scope, QName name) {
		super(info);
		this.nameExpr = nameExpr;
		this.contentExpr = contentExpr;
		this.scope = scope;
		this.name = name;
	}

	/**
	 * The name of the node to construct. A computed name must be a single QName, string or
	 * untyped value; strings are resolved in the constructor's scope, unprefixed names of
	 * elements in the default element namespace.
	 */
	public QNameValue evaluateQName(XQueryContext context, boolean element) {
		if (name != null) {
			return QNameValue.fromQName(name);
		}
		ResultSequence names = nameExpr.evaluate(context, false).atomize();
		Item value = names.nextItem();
		if (value == null || names.nextItem() != null) {
			throw new MinetraXQueryTypeException(info, "XPTY0004",
					"The name expression of a constructor must give exactly one value");
		}
		short type = value.getTypeCode();
		if (type == 332) {
			return value.toQName(scope);
		}
		if ((type >= 318 && type <= 330) || type == 347) {
			return element ? value.toElementQName(scope) : value.toQName(scope);
		}
		throw new MinetraXQueryTypeException(info, "XPTY0004",
				"The name expression of a constructor gives a value of type " + value.getXQueryTypeName());
	}
}
