/*
 * Explains, for one path expression, why an index was or was not chosen, writing one line per
 * event to the explainer's writer. Each line starts with the expression's stack-trace info.
 * getPageCache returns an emitter that holds only this object and reads the writer and expression
 * info from it on every call, so the messages follow whatever those getters return at that moment.
 * Each emitter callback maps to one fixed message about a found index or a reason it cannot be
 * used; emit prints nothing.
 */
package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * Prints the index choices made for a path expression.
 */
public class QueryPlanDebug
  extends IndexPlanExplainer
  implements PageCacheProvider {

  public QueryPlanDebug(PrintWriter printStream,XQueryStackTraceElementImpl exprInfo,PathExpression pathExpr,XQueryContext queryContext) {
    super(printStream,exprInfo,pathExpr,queryContext);
  }

  @Override
  public boolean usesQueryText() {
    return false;
  }

  public CodeEmitter getPageCache() {
    // A new emitter is built on every call; emitters keep no state of their own beyond this
    // object.
    return new QueryPlanVDMDImpl(this);
  }

  private static class QueryPlanVDMDImpl
    implements CodeEmitter {

    private final QueryPlanDebug planDebug;

    public QueryPlanVDMDImpl(QueryPlanDebug queryPlanDebug) {
      planDebug = queryPlanDebug;
    }

    public void emitCall(AbstractIndex index,boolean usable,IndexSpec value,QueryCondition step) {
      PrintWriter printStream = planDebug.getWriter();
      XQueryStackTraceElementImpl exprInfo = planDebug.getExprInfo();
      // Example: with usable true and an index named "byTitle", the line is the expression info
      // followed by Found index "byTitle"; with usable false, the index name is not read.
      printStream.println(exprInfo+(usable?("Found index \""+index.getName()+'"'):"No index found"));
    }

    public void emit() {
    }

    public void popScope() {
      PrintWriter printStream = planDebug.getWriter();
      XQueryStackTraceElementImpl exprInfo = planDebug.getExprInfo();
      printStream.println(exprInfo+"but cannot use index with FTI_GET_ALL_TEXT on text() condition.");
    }

    public void emitLabel(int ftiIncludeAttributesNeeded) {
      PrintWriter printStream = planDebug.getWriter();
      XQueryStackTraceElementImpl exprInfo = planDebug.getExprInfo();
      StringBuilder sb = new StringBuilder();
      sb.append(exprInfo).append("but cannot use index ");
      // A value of 0 prints "with FTI_INCLUDE_ATTRIBUTES"; any other value, including negative
      // ones, prints "without".
      if (ftiIncludeAttributesNeeded==0) {
        sb.append("with");
      }
      else {
        sb.append("without");
      }
      sb.append(" FTI_INCLUDE_ATTRIBUTES");
      printStream.println(sb.toString());
    }

    public void emitShort(short valueType,int indexValueType) {
      PrintWriter printStream = planDebug.getWriter();
      XQueryStackTraceElementImpl exprInfo = planDebug.getExprInfo();
      // The lookup value's type name comes from AtomicValue and the index's type name from
      // AbstractIndex, so the two codes are read from different numbering schemes.
      printStream.println(exprInfo+"but type of lookup value ("+
        AtomicValue.getTypeName(valueType)+
        ") doesn't match type of index ("+
        AbstractIndex.typeName(indexValueType)+
        ") ");
    }

    public void pushScope() {
      PrintWriter printStream = planDebug.getWriter();
      XQueryStackTraceElementImpl exprInfo = planDebug.getExprInfo();
      printStream.println(exprInfo+"but can only use starts-with with string indexes");
    }
  }
}
