/*
 * Makes ANTLR tree building produce XQueryAst nodes. Each node takes the registry's current
 * setting at creation, and create(Token) routes CommonTreeAdaptor's calls there.
 */
package xDB_9_0_1;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTreeAdaptor;

/**
 * A {@link CommonTreeAdaptor} that creates {@link XQueryAst} instances.
 * 
 */
public final class XQueryAstAdaptor extends CommonTreeAdaptor {

	private final OptionRegistry settings;

	public XQueryAstAdaptor(OptionRegistry settings) {
		this.settings = settings;
	}

	public XQueryAst createNode(Token payload) {
		return new XQueryAst(payload, settings.getSetting());
	}
	
	public Object create(Token token) {
		return createNode(token);
	}

}
