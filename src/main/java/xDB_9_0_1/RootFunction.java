package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

public class RootFunction extends FunctionCallExpr {

	private static final SequenceType[] argumentTypes = { SequenceType.ofNodeType( (short) 502, (short) 3 ) };

	public boolean acceptsArgCount( int nargs ) {
		return nargs == 1;
	}

	@Override
	public Item compute( XQueryStackTraceElementImpl sti, XQueryContext context, Item[] args ) {
		Item item = args[0];
		// A non-node argument raises XPTY0004.
		if (!item.isNode()) {
			throw new MinetraXQueryTypeException( sti, "XPTY0004",
				"root: Context item is not a node" );
		}
		// Node type 9 is returned without walking up.
		if (item.getNodeType() == 9)
			return item;
		// depending on a setting, this node type is its own root
		if (item.getNodeType() == 203) {
			// Option 5 is read on each call. Only a value that parses as true makes a type 203
			// node its own root.
			String settingValue = sti.getSettings().getString( context, 5 );
			if (settingValue != null && XQueryCasts.parseBoolean( settingValue )) {
				return item;
			}
		}
		Item parent;
		// Walks up to a document or to a node without parent: that is the root. The library that
		// holds a document is no parent of it; an attribute's parent is its element.
		while (true) {
			parent = item.getNodeType() == 2 ? item.getNode().parentItem() : item.getNode().getParent();
			if (parent == null || item.getNodeType() == 9)
				return item;
			item = parent;
		}

	}

	public SequenceType getSignature() {
		return SequenceType.ofNodeType( (short) 9, (short) 0 );
	}

	@Override
	public SequenceType[] getArgumentTypes( int argc ) {
		return argumentTypes;
	}
}
