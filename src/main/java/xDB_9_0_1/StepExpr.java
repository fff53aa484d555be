/*
 * Models one path step as a node test with an optional predicate and an optional child step,
 * forming a chain that most methods recurse along. The constructor registers the child and
 * predicate in getChildren, and setParent and computeLevel push parent links and levels down the
 * chain. createOptimized matches the chain against an index specification step by step. printStep
 * renders a step as axis::test[pred] followed by its child, and evaluateNumber scores a node from
 * the items the step yields.
 */
package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * Abstract path step: a node test with an optional predicate and an
 * optional child step.
 */

public abstract class StepExpr extends QueryCondition {
  /**
   * The following step in the path, or null at the end of the chain.
   */
  public StepExpr child;
  private QueryCondition predicate;
  private boolean mainPath;

  public StepExpr(short subtype, StepExpr child,
                  QueryCondition pred, boolean not) {
    super(subtype,not);
    this.child = child;
    // The child is added before the predicate, so when both are present getChildren holds them in
    // that order.
    setPredicate(pred);
    if (child != null) {
      getChildren().add(child);
    }
    if (pred != null) {
      getChildren().add(pred);
    }
  }

  public boolean isMainPath() { return mainPath; }
  public void setMainPath(boolean isMain) {mainPath=isMain;}

public StepExpr getChild()     { return child; }
public QueryCondition getPredicate() { return predicate; }
public boolean hasChild() {
    return child != null;
  }
public void setPredicate(QueryCondition pred) {
    predicate = pred;
  }
public boolean hasPredicate() {
    return predicate != null;
  }


  @Override
public void setParent(StepExpr parent) {
    super.setParent(parent);
    if (child != null) {
      child.setParent(this);
    }
    if( predicate != null ) {
      predicate.setParent(this);
    }
  }

  @Override
public void computeLevel() {
    super.computeLevel();
    if( child != null ) {
      child.computeLevel();
    }
    if( predicate != null ) {
      predicate.computeLevel();
    }
  }

public boolean isDescendantOnly() { return false; }
/**
 * A boolean step whose predicate depends on order is never simple, whatever its subtype. Otherwise
 * only subtypes 0 (a name test) and 1 (node()) count as simple.
 */
public boolean isSimpleNode() {
    // an order-dependent predicate on a boolean step is not simple
    if(isBoolean()) {
        if (predicate != null && predicate.isOrderDependent()) return false;
    }
    switch (getSubtype()) {
    case 0:
    case 1: return true;
    default: return false;
    }
  }
  @Override
public int getSortRank() {
    // The rank comes from the predicate first, then the child, and falls back to 3 for a bare
    // step. When a predicate is present, the child's rank is ignored.
    if (predicate != null) return predicate.getSortRank();
    if (child != null) return child.getSortRank();
    return 3;
  }
public boolean isRootPath() {
    // Returns true only if this step and every step below it are filters.
    if (!isFilter()) return false;
    if (child != null)  return child.isRootPath();
    return true;
  }
  @Override
public StepExpr asConjunction() {
    return this;
  }

  @Override
public boolean isNameTest() {return true;}

  public AxisStep toAxisStep() {
    return new AxisStep(getAxisCode());
  }

  /**
   * Axis code 1 is used for the self step, with this step as its node test.
   */
  public AxisStep toSelfStep() {
    AxisStep ret = (new AxisStep((short) 1));
    ret.setNodeTest(this);
    return ret;
  }

  /**
   * The base version fails when assertions are enabled and otherwise returns -1.
   */
  public short getAxisCode() {
    assert false;
    return -1;
  }

  @Override
public boolean matches(XQueryContext ctx,ConditionValue bindings[]) {
    // The child and predicate are both visited even after one reports true, because |= does not
    // short-circuit the calls; their results are ORed.
    boolean dependent=false;
    if (child != null) { dependent |= child.matches(ctx,bindings);}
    if(getPredicate() != null) {
      dependent |= getPredicate().matches(ctx,bindings);
    }
    return dependent;
  }

  @Override
public QueryCondition createOptimized(XQueryContext ctx,
                                         IndexSpec indexExpr,
                                         AbstractIndex idx,
                                         int nodeType,
                                         boolean isFt,
                                         ConditionValue bindings[],
                                         boolean fromSlashSlash,
                                         PlanVisitor dbg,
                                         PageCacheProvider qplan) {
    // For a step that is neither a filter nor a conjunction, only one case is retried through its
    // child with fromSlashSlash set. That case is a disjunction of subtype 1 (node()) with no
    // predicate and a child, checked against a descendant node-value index. For example, a node()
    // step before a named step is skipped, so the named step is matched as if reached by //.
    if (!isFilter() && !isConjunction()) {
      if ((isDisjunction())
          && (isNodeValue(indexExpr))
          && indexExpr.isDescendant()
          && getSubtype() == 1
          && predicate == null && child != null) {

        // retry the child step as if it was reached through "//"
        return child.createOptimized(ctx,indexExpr,idx,nodeType,isFt,bindings,true,dbg,qplan);
      }
    } else if ((isNodeValue(indexExpr))
        && (fromSlashSlash || (indexExpr.isDescendant() ? isConjunction() : isFilter()))
        && getSubtype() == 0 && indexExpr.matchesNode(this)) {

      // Here the step is a name test (subtype 0) that the index spec matches. With no child, a
      // predicate is optimized against the index's next step. Without a predicate, the step itself
      // is returned when the index has no next step, or its next step is a plain self step with
      // nothing after it. With a child but no predicate, the child is matched against the next
      // index step. Every other case returns null.
      if (child == null) {
        if (predicate != null) {
          return predicate.createOptimized(ctx,
                                           indexExpr.getFirstChildStep(), idx, nodeType, isFt,
                                           bindings,
                                           false, dbg, qplan);
        }

        IndexSpec next = indexExpr.getFirstChildStep();
        if (next == null
            || (!next.isDescendant()
                && next.isSelfAxis() && !next.isAttribute() && !next.isMetadata()
                && next.getFirstChildStep() == null))
          return this;
      }else if (predicate == null) {
        return child.createOptimized(ctx,indexExpr.getFirstChildStep(),idx,nodeType,isFt,bindings,false,dbg,qplan);
      }
    }
    return null;
  }

  /**
   * A node-value spec is non-null and is not a self axis, attribute or metadata step.
   */
  private boolean isNodeValue(IndexSpec is) {
    return (is != null
            && !is.isSelfAxis() && ! is.isAttribute() && !is.isMetadata());
  }

  public void printStep(PrintWriter pw, String axis, boolean needsSlash) {
    if (needsSlash) pw.print('/');
    pw.print(axis); pw.print("::");
    printNodeTest(pw);
    printPredicate(pw);
    if (child != null) child.printTo(pw, true);
  }

  public void printNodeTest(PrintWriter pw) {
    // Subtypes without a case, such as 5 to 7, print nothing.
    switch( getSubtype() ) {
    case 0:
      pw.print(getQName().toString());
      break;
    case 1:
      pw.print("node()");
      break;
    case 2:
      pw.print("text()");
      break;
    case 3:
      pw.print("comment()");
      break;
    case 4:
      pw.print("processing-instruction(");
      if (getQName() != null) {
        pw.print("\"" + getQName().getLocalPart() + "\"");
      }
      pw.print(')');
      break;
    case 8:
      pw.print("attribute(");
      if (getQName() != null) {
        pw.print("\"" + getQName().getLocalPart() + "\"");
      }
      pw.print(')');
      break;
    case 9:
      pw.print("document(");
      if (getQName() != null) {
        pw.print("\"" + getQName().getLocalPart() + "\"");
      }
      pw.print(')');
      break;
    }
  }

  public void printPredicate(PrintWriter pw) {
    if( predicate != null ) {
      pw.print('[');
      if( predicate != null ) predicate.printTo(pw, false);
      pw.print(']');
    }
  }

  // debugging
  @Override
public void printBody(PrintWriter pw, boolean opt) {
    printStep(pw, getTypeAsString(), opt);
  }

  @Override
public double evaluateNumber(EvalContext qr, Item node, NodeStep step, int pos) {
    // In scoring mode the result is the mean score of every item the step yields from the node;
    // for example, scores 0.5 and 1.0 give 0.75. Without scoring, any match gives 1, and no match
    // gives -1.
    PathStepIterator pi = new PathStepIterator(qr, this, node, qr.isScoring() ? node.getScore() : 1.0);
    Item next = pi.next();
    if (next == null) return -1;
    if (qr.isScoring()) {
      int occurrence=0;
      double score=0.0;
      do {
        score+=next.getScore();
        occurrence++;
        next = pi.next();
      } while (next != null);
      return score / occurrence;
    }
    return 1;
  }
}
