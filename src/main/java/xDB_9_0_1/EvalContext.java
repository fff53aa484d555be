package xDB_9_0_1;

import javax.xml.namespace.QName;

/**
 * Evaluation state for one path expression: its predicates, one name matcher per QName, a cached
 * name match and a collator fixed at construction.
 */
public abstract class EvalContext extends ResultSequence {
   private final PathExpression pathExpression;
   private final ConditionValue[] predicates;
   private final QNameMatcher[] qnameMatchers;
   private NameBase lastNameBase;
   /**
    * Starts true, so before any non-null name base is seen every item matches.
    */
   private boolean cachedResult = true;
   private final StringCollation collator;
   /**
    * The index key whose nodes an index lookup of the plan delivers at present, and the number of
    * key values it holds.
    */
   private Object currentKey;
   private int currentKeyValueCount;

   public EvalContext(XQueryContext context, PathExpression pathExpr, ConditionValue[] preds) {
      super(pathExpr.getInfo(), context);
      this.pathExpression = pathExpr;
      this.predicates = preds;
      QName[] allQNames = pathExpr.getQNames();
      this.qnameMatchers = new QNameMatcher[allQNames.length];

      // Matchers keep the order of pathExpr.getQNames(), so a qnameId indexes both.
      for(int i = 0; i < this.qnameMatchers.length; ++i) {
         this.qnameMatchers[i] = new QNameMatcher(allQNames[i]);
      }

      this.collator = XQueryCasts.collationByName(pathExpr.getInfo(), (String)null, context);
   }

   public PathExpression getPathExpression() {
      return this.pathExpression;
   }

   public XQueryContext getContext() {
      return this.context;
   }

   public StringCollation getCollator() {
      return this.collator;
   }

   private boolean checkNameMatch(Item node) {
      boolean result = true;
      if (node.isNode()) {
         // No early exit: resolveCodes runs on every matcher even after a miss.
         for(int i = 0; i < this.qnameMatchers.length; ++i) {
            if (!this.qnameMatchers[i].resolveCodes(node)) {
               result = false;
            }
         }
      }

      // Items that are not nodes always match. A negated descendant makes every item match.
      return result || this.pathExpression.hasNegatedDescendant();
   }

   // For a negated predicate a score of -1 becomes 1 and every other score becomes -1.
   public double evaluatePredicate(QueryCondition prednode, Item node, NodeStep step, int contextPosition) {
      double score = prednode.evaluateNumber(this, node, step, contextPosition);
      if (prednode.isNegated()) {
         if (score == (double)-1.0F) {
            score = (double)1.0F;
         } else {
            score = (double)-1.0F;
         }
      }

      return score;
   }

   // The match is only recomputed when the node's name base changes.
   public boolean matchesName(Item node) {
      NameBase newNamebase = node.getNameBase();
      // A null name base keeps the result cached for the previous node.
      if (newNamebase != null && !newNamebase.equals(this.lastNameBase)) {
         this.lastNameBase = newNamebase;
         this.cachedResult = this.checkNameMatch(node);
      }

      return this.cachedResult;
   }

   /**
    * exprId must be a valid index into the predicates given at construction.
    */
   public ConditionValue getPredicate(int exprId) {
      return this.predicates[exprId];
   }

   public QNameMatcher getQNameMatcher(int qnameId) {
      return this.qnameMatchers[qnameId];
   }

   /**
    * Whether the evaluation computes relevance scores.
    */
   public boolean isScoring() {
      return this.context.needsScore();
   }

   /**
    * Records the index key whose nodes an index lookup is about to deliver.
    */
   public void add(Object key, int numIndexValues) {
      this.currentKey = key;
      this.currentKeyValueCount = numIndexValues;
   }

   public Object getCurrentKey() {
      return this.currentKey;
   }

   public int getCurrentKeyValueCount() {
      return this.currentKeyValueCount;
   }

   public XQueryStackTraceElementImpl getStaticInfo() {
      return this.pathExpression.getInfo();
   }
}
