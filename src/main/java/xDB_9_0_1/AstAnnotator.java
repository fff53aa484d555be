package xDB_9_0_1;

/**
 * Records on each node of a query tree what static type its evaluation yields, as far as the node
 * alone tells: literals give one atomic value of their type, node constructors one node, and
 * everything else is taken as any sequence of items.
 */
public final class AstAnnotator {

    /** Node kinds. */
    private static final short ITEM = 507;
    private static final short NODE = 502;
    private static final short ATOMIC = 348;

    /** Cardinalities. */
    private static final short EXACTLY_ONE = 0;
    private static final short ZERO_OR_MORE = 1;

    private AstAnnotator() {
    }

    public static void annotate(XQueryAst ast) {
        for (XQueryAst child : ast) {
            annotate(child);
        }
        if (ast.isLiteral() && ast.getType() != 210) {
            ast.nodeKind = ATOMIC;
            ast.cardinality = EXACTLY_ONE;
            ast.typeName = literalType(ast.getType());
        } else if (ast.isConstructor()) {
            ast.nodeKind = NODE;
            ast.cardinality = EXACTLY_ONE;
        } else if (ast.getType() == 76 || ast.getType() == 78) {
            // let and where yield what their return part yields
            XQueryAst result = ast.childAt(ast.getChildCount() - 1);
            if (result != null) {
                ast.nodeKind = result.nodeKind;
                ast.typeName = result.typeName;
                ast.cardinality = result.cardinality;
            }
        } else if (ast.nodeKind == 0) {
            ast.nodeKind = ITEM;
            ast.cardinality = ZERO_OR_MORE;
        }
    }

    private static javax.xml.namespace.QName literalType(int type) {
        String local;
        switch (type) {
        case 206:
            local = "integer";
            break;
        case 207:
            local = "decimal";
            break;
        case 208:
            local = "double";
            break;
        default:
            local = "string";
            break;
        }
        return new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", local, "xs");
    }
}
