/*
 * Declares the operations through which a query plan is assembled from values, index matches,
 * element names and joins; only addJoin returns a result, a PlanVisitor.
 */
package xDB_9_0_1;

import javax.xml.namespace.QName;

public interface PlanBuilder extends PlanElement {
  public void finish();
  public void addValue(Item string);
  public void setLimit(int limit);
  public void setOrdered(boolean ordered);
  public void addNodeTest(IndexMatch indexMatch);
  public void addElement(QName eName, boolean down, ElementNameIndex ni);
  public PlanVisitor addJoin(IndexMatch lhsIndexMatch, IndexMatch rhsIndexMatch, StepExpr stepExpr, ElementNameIndex ni);
}
