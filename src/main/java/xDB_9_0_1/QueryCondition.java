/*
 * Abstract base for condition trees: each node carries a short type code that the is* tests read,
 * an optional negation, and a list of child conditions, while subclasses supply matching, numeric
 * evaluation and printing of the body. Several walks over the tree fill per-node state:
 * assignIndices hands out value slots depth-first, collectQNames records each node's position in a
 * shared name list, and collectSortableConditions then sortChildren order the sortable conditions
 * by rank. resolveValue and resolveQNameValue read the EvalContext by the slots these walks
 * stored, so the walks must run first.
 */
package xDB_9_0_1;

import com.minetra.util.interfaces.StringWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Baseclass for query conditions that can be evaluated.
 * 
 */
public abstract class QueryCondition {
    /**
     * Kind code read by the is* tests: 1 filter, 2 conjunction, 3 disjunction, 8 to 17 comparisons
     * in keyword/sign pairs, 18 starts-with, 19 full-text, 21 ftcontains.
     */
    private final short type;
    /**
     * Stays -1 until set; collectQNames looks for 0 on name tests and 7 on comparisons, while
     * matchSpec handles 0 and 1.
     */
    private short subtype=-1;
    private QName qName;
    private AbstractFunction expression;
    private final java.util.List<QueryCondition> children=new ArrayList<QueryCondition>();
    private SelectionPredicate selectPredicate;
    private final boolean negated;
    private int orderSpecIndex=-1;
    private boolean ascending;
    /**
     * Stays -1 until assignIndices gives this node a slot, and that happens only when it has an
     * expression or a selection predicate.
     */
    private int valueIndex=-1;
    private boolean valueRequired;
    /**
     * Position of qName in the list built by collectQNames; it stays 0 for nodes that add no name.
     */
    private int qNameIndex;
    private StepExpr parent;
    /**
     * Stays -1 until computeLevel runs.
     */
    private int level=-1;
    
    /**
     * Filled by collectSortableConditions through addSortable, then put in rank order by
     * sortChildren.
     */
    private final java.util.List<QueryCondition> sortableConditions=new ArrayList<QueryCondition>();
    private Set<QueryCondition>dependencies=new HashSet<QueryCondition>();
    
    public QueryCondition(short type,boolean negated) {
        this.type=type;
        this.negated=negated;
    }
    
    /**
     * Whether this condition is empty
     * @return false by default
     */
    public boolean isEmpty(){
        return false;
    }
    
    /**
     * Whether this condition is a starts-with test
     * @return true if is startsWith
     */
    public boolean isStartsWith(){
        return type==18;
    }
    
    public boolean isFtContains() {
        return type==21;
    }
    
    public boolean isFullText() {
        return type==19;
    }
    
    /** Whether the condition is part of the boolean algebra 
     * @return true if a conjunction or disjunction
     */
    public boolean isBoolean() {
        return isConjunction() || isDisjunction();
    }
    
    /**
     * Whether the condition is the OR of other conditions
     * @return true if this is an or expression
     */
    public boolean isDisjunction(){
        return type==3;
    }
    
    /**
     * Whether the condition is the AND of other conditions
     * @return true if this is an and expression
     */
    public boolean isConjunction(){
        return type==2;
    }
    
    /**
     * Whether the condition evaluates to a number
     * @return false by default
     */
    public boolean isNumeric() {
        return false;
    }
    
    /**
     * Whether the condition is a presence filter
     * @return true if this is a filter
     */
    public boolean isFilter() {
        return type==1;
    }
    
    public boolean isExists() {
      return false;
    }
    
    public boolean isAndCondition() {
      return false;
    }

    public boolean isOrCondition() {
      return false;
    }

    /**
     * Whether this is a value comparison leaf that an index range can be built from.
     */
    public boolean isLeaf() {
      return false;
    }

    /**
     * Whether this is a full-text condition, which an index lookup can combine with the parts
     * before it.
     */
    public boolean combinesWithFullText() {
      // True for type 19 or 21.
      return isFullText() || isFtContains();
    }
    
    public boolean isPositionPredicate() {
        return false;
    }
    
    
    public boolean isLessThan() {
        return isLessThanSign() || isLessThanKeyword();
    }
    
    public boolean isLessOrEqual() {
        return isLessOrEqualSign() || isLessOrEqualKeyword();
    }
    
    public boolean isGreaterThan() {
        return isGreaterThanSign() || isGreaterThanKeyword();
    }
    
    public boolean isGreaterOrEqual() {
        return isGreaterOrEqualSign() || isGreaterOrEqualKeyword();
    }
    
    public boolean isEqual() {
        return isEqualSign() || isEqualKeyword();
    }
    
    public boolean isLessThanSign() {
        return type==11;
    }
    
    public boolean isLessThanKeyword() {
        return type==10;
    }
    
    public boolean isLessOrEqualSign() {
        return type==13;
    }
    
    public boolean isLessOrEqualKeyword() {
        return type==12;
    }
    
    public boolean isGreaterThanSign() {
        return type==15;
    }
    
    public boolean isGreaterThanKeyword() {
        return type==14;
    }
    
    public boolean isGreaterOrEqualSign() {
        return type==17;
    }
    
    public boolean isGreaterOrEqualKeyword() {
        return type==16;
    }    
    
    public boolean isEqualSign() {
        return type==9;
    }
    
    public boolean isEqualKeyword() {
        return type==8;
    }
    public boolean isNameTest() {
        return false;
    }
    
    
    /**
     * Sign forms have the odd codes 9 to 17; the keyword forms below have the even codes 8 to 16.
     */
    public boolean isSignComparison() {
        return isLessThanSign() || isLessOrEqualSign() || isGreaterThanSign() || isGreaterOrEqualSign() || isEqualSign();
    }
    
    public boolean isKeywordComparison() {
        return   type == 10 
              || type == 12 
              || type == 14 
              || type == 16 
              || type == 8;
    }
    
    public boolean isAnyComparison() {
        return isSignComparison() || isKeywordComparison()  ;
    }
    public boolean isPositional() {
        return false;
    }
    /**
     * In this base class each as* conversion trips an assertion when assertions are enabled and
     * otherwise returns null.
     */
    public AndCondition asLocation() {
        assert(false);
        return null;
    }
    public OrCondition asCall() {
        assert(false);
        return null;
    }
    public RootPathStep asValue()  {
        assert(false);
        return null;
    }
    public StepExpr asConjunction() {
        assert(false);
        return null;
    }
    public ValuePredicate asSteps() {
        assert(false);
        return null;
    }
    
    public String describe() {
        // For example an equality with type 9 describes itself as "=(9)".
        return getTypeAsString()+"("+type+")";
    }
    
    /**
     * Uses the slot set by assignIndices, so that walk has to run before values are resolved.
     */
    public ConditionValue resolveValue(EvalContext result) {
        return result.getPredicate(valueIndex);
    }    
    public QNameMatcher resolveQNameValue(EvalContext result) {
        return result.getQNameMatcher(qNameIndex);
    }    
    
    public StepExpr getParent() {
        return parent;
    }    
    
    public void setParent(StepExpr parent) {
        this.parent=parent;
    }

    public int getLevel() {
        return level;
    }
    
    /**
     * The parent's level has to be computed first; a parent at level 2 gives this node level 3,
     * and no parent gives 0.
     */
    public void computeLevel(){
        if (parent==null) {
            level=0;
        } else {
            level=parent.getLevel()+1;
        }
    }
    public boolean isNegated() {
        return negated;
    }
    
    public int getOrderSpecIndex() {
        return orderSpecIndex;
    }
    
    public void setOrderSpecIndex(int orderSpecIndex) {
        this.orderSpecIndex=orderSpecIndex;
    }
    
    public boolean isAscending() {
        return ascending;
    }
    
    public void setAscending(boolean ascending) {
        this.ascending=ascending;
    }
    
    public boolean isValueRequired() {
        return valueRequired;
    }
    
    public int getValueIndex() {
        return valueIndex;
    }
    
    public AbstractFunction getExpression() {
        return expression;
    }
    
    public void setExpression(AbstractFunction expr) {
        this.expression=expr;
    }
    
    public int getQNameIndex() {
        return qNameIndex;
    }
    
    public QName getQName() {
        return qName;
    }
    
    public void setQName(QName qName) {
        this.qName=qName;
    }
    
    public short getSubtype() {
        return subtype;
    }
    
    public void setSubtype(short subtype) {
        this.subtype=subtype;
    }
    
    public SelectionPredicate getSelectPredicate() {
        return selectPredicate;
    }
    
    public void setSelectPredicate(SelectionPredicate selPred) {
        this.selectPredicate=selPred;
    }

    public ExistsCondition createExistsTest() {
      // The new test takes over this condition's order spec index, direction, name and negation,
      // and gets the same parent.
      ExistsCondition exists=ExprNodeFactory.createAttributePredicate((short) 0,orderSpecIndex,ascending,qName,negated);
      exists.setParent(parent);
      return exists;
    }
    
    public List<QueryCondition> getChildren() {
        return children;
    }

    /**
     * By default each node adds only itself to its own list, then the walk recurses into every
     * child so each one fills its own list.
     */
    public void collectSortableConditions(){
        addSortable(sortableConditions);
        for (QueryCondition child:children){
            child.collectSortableConditions();
        }
    }
    
    /**
     * Children are sorted before this node. Collections.sort is stable, so conditions of equal
     * rank keep the order in which they were collected.
     */
    public void sortChildren(){
        for (QueryCondition child:children){
            child.sortChildren();
        }
        Collections.sort(sortableConditions,CANONICAL_ORDER);
    }
    
    public boolean isOrderDependent(){
        return false;
    }
    
    /**
     * Registers this condition as a lookup step in the plan and returns it for chaining.
     */
    public QueryCondition registerIn(IndexPlan keyList) {
        keyList.addLookupStep(this);
        return this;
    }
    
    /**
     * Counts this node too, so a negated node returns true even when it has no children.
     */
    public boolean hasNegatedDescendant() {
        if (negated) {
           return true;
        } 
        for (QueryCondition child:children) {
            if (child.hasNegatedDescendant()) {
                return true;
            }
        }
        return false;
    }
    
    public QueryCondition createOptimized(XQueryContext context,IndexSpec value,AbstractIndex index,int indexValueType,boolean indexIsFullText,ConditionValue[] preds,boolean fromSlashSlash,PlanVisitor polnDebug,PageCacheProvider queryPlanDebug) {
        return null;
    }
    
    public boolean needsEvaluation() {
        return true;
    }
    
    public abstract boolean matches(XQueryContext context,ConditionValue[] cvs);
    
    /**
     * At most one slot is taken even if both an expression and a predicate are set. Example: count
     * 5, an expression and two children with neither leaves valueIndex 5 and returns 6.
     */
    public int assignIndices(int count) {
        int si=count;        
        if (expression!=null) {
            valueIndex=si++;
            valueRequired=needsEvaluation();
        } else if (selectPredicate!=null) {
            valueIndex=si++;
            valueRequired=needsEvaluation();
        }
        si=assignChildIndices(si);
        
        return si;
    }
    
    /**
     * Passes the running count through the children in list order, so slot numbers follow the tree
     * depth-first.
     */
    public int assignChildIndices(int count) {
        int si=count;
        for (QueryCondition child:children) {            
            si=child.assignIndices(si);
        }
        return si;
    }

    /**
     * Equality comes first (1), other conditions next (2) and exists tests last (3).
     */
    public int getSortRank() {
        if (isEqual()) {
            return 1;
        }
        if (isExists()) {
            return 3;
        }
        return 2;
    }
    
    public List<QueryCondition> getSortedConditions() {
        return sortableConditions;
    }
    
    public  void addSortable(java.util.List<QueryCondition> conditions) {        
        conditions.add(this);
    }
    
    public Set<QueryCondition>getDependencies(){
        return dependencies;
}
    
    public List<QName> getQNames(){
        List<QName> qnames=new ArrayList<QName>();
        collectQNames(qnames);
        return qnames;
    }

    /**
     * Name tests add their name when the subtype is 0; comparisons, starts-with, full-text and
     * exists conditions do so when it is 7. The walk is pre-order, so a root with name a and one
     * child with name b give indices 0 and 1.
     */
    public void collectQNames(List<QName> qnames) {
        boolean hasqname=false;
        if (isNameTest()) {
            hasqname=subtype==0;
        } else {
            if (isAnyComparison() || isStartsWith() || isFullText() || isFtContains() || isExists()) {
                hasqname=subtype==7;
            } 
        }
        if (hasqname) {
            qNameIndex=qnames.size();
            qnames.add(qName);
        }
        for (QueryCondition child:children) {
            child.collectQNames(qnames);
        }
    }

    /**
     * Match this condition's name against an index specification.
     * @return 0 for no match, 1 or 2 for a partial or full match
     */
    public int matchSpec(IndexSpec spec) {
        // Subtype 0: a spec with no local name gives 2 when the name has no namespace and 1
        // otherwise; otherwise an exact name match gives 2 and a mismatch gives 0.
        switch(subtype) {
            case 0:
                String specLocal=spec.getLocalName();
                if (specLocal==null) {
                    return NameUtil.isNoNamespace(qName)?2:1;
                }
                return qName.equals(new QName(spec.getUri(),specLocal))?2:0;                                
            // Only a spec with no local name and no URI is scanned, and 2 is returned as soon as
            // one of its children is an attribute.
            case 1:
                if (spec.getLocalName()==null && spec.getUri()==null) {
                    IndexSpec child=spec.getFirstChildValue();
                    while(child!=null) {
                        if (child.isAttribute()) {
                            return spec.getLocalName()==null?2:1;
                        }
                        child=child.getNextSiblingValue();
                    }                    
                }
                return 0;
        }
        return 0;
    }

    public abstract double evaluateNumber(EvalContext qr,Item contextItem,NodeStep lineageOrStep, int position);
    
    @Override
    public String toString() {
        // Prints with fromStep false into an in-memory writer and returns the collected text.
        StringWriter writer=new StringWriter();
        printTo(new PrintWriter(writer),false);
        return writer.toString();
    }
    
    public void printNotPrefix(PrintWriter printStream) {
        if (negated) {
            printStream.print("not(");  
        }
    }
    public void printNotSuffix(PrintWriter printStream) {
        if (negated) {
            printStream.print(")");
        }
    }

    /**
     * A negated equality, for instance, prints "not(", then the body, then ")".
     */
    public void printTo(PrintWriter printStream,boolean fromStep) {
        printNotPrefix(printStream);
        printBody(printStream,fromStep);
        printNotSuffix(printStream);
    }
    
    public abstract void printBody(PrintWriter printStream,boolean escape);

    
    /**
     * Conjunctions, disjunctions and filters match none of these branches and give "invalid".
     */
    public String getTypeAsString() {
        if (isEqualKeyword()) {
          return "eq";
        } else if (isEqualSign()) {
            return "=";
        } else if (isLessThanKeyword()) {
          return "lt";
        } else if (isLessThanSign()) {
            return "<";
        } else if (isLessOrEqualKeyword()) {
          return "le";
        } else if (isLessOrEqualSign()) {
          return "<=";
        }else if (isGreaterThanKeyword()) {
          return "gt";
        }else if (isGreaterThanSign()) {
          return ">";
        }else if (isGreaterOrEqualKeyword()) {
          return "ge";
        }else if (isGreaterOrEqualSign()) {
          return ">=";
        }else if (isStartsWith()) {
          return "starts-with";
        }else if (isFullText()) {
          return "minetra:fts";
        }else if (isFtContains()) {
          return "ftcontains";
        }else if (isExists()) {
          return "exists";
        }
        return "invalid";        
    }

    /**
     * Compares sort ranks only, so conditions of equal rank compare as 0 and keep their order
     * under a stable sort.
     */
    private static class CanonicalConjunctionConditionComparator implements Comparator<QueryCondition> {
        @Override
        public int compare(QueryCondition f1,QueryCondition f2) {
            if (f1.getSortRank()<f2.getSortRank()) {
                return -1;
            } else if (f1.getSortRank()==f2.getSortRank()) {
                return 0;
            } else {
                return 1;
            }
        }        
    }
    
    /**
     * Shared by every sortChildren call.
     */
    private static final Comparator<QueryCondition>CANONICAL_ORDER=new CanonicalConjunctionConditionComparator();    
    
    
}
