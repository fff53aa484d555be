/*
 * Turns a path expression into an index lookup plan for one context node. planIndexes matches the
 * node's index list against the root step. planPath and planStep then recurse down the chain of
 * child steps, while planCondition, planCompound, planAnd and planOr break each step's predicate
 * into parts. The leaves reach planIndexLookup, which builds a key list per usable index with
 * buildKeyList and intersects the resulting lookups. Conditions that no index serves are attached
 * to plan links as residual predicates. The indexedStep field is set during recursion and returned
 * with the optimized plan, and order-step counts are kept in the optional statistics object.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraExternalIndexIf;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/* Builds an index-based execution plan for a path expression. Each step of the
 * path and its predicate conditions are matched against the available indexes;
 * the resulting lookups are joined into a StepSequence.
 */
public final class IndexQueryPlanner {
	/**
	 * Path being planned; it supplies the root step, the ignored index names, the debug context
	 * and the debug writer.
	 */
	private PathExpression pathExpr;
	/**
	 * Passed unchanged to every createOptimized and canJoinWith call and to each new IndexPlan.
	 */
	private final ConditionValue[] predicates;
	/**
	 * May be null. When present it holds the order-by step count of the current driving lookup,
	 * and planIndexLookup reads that count back to decide which lookup drives an intersection.
	 */
	private final ExecStats optimizerStats;
	private final XQueryContext queryContext;
	/**
	 * Main-path step whose own predicate was served by an index. It is set in planPath, compared
	 * in planStep to choose between predicate and next-step attachment, and returned in the
	 * PlanResult.
	 */
	private StepExpr indexedStep;
	private final PageCacheProvider queryPlanDebugger;
	private final PlanBuilder optimizerDebugger;
	/**
	 * Optional writer from the path's settings; when it is null, name-index lookups are not
	 * logged.
	 */
	private final PrintWriter out;

	public IndexQueryPlanner(PathExpression pathExpr, ConditionValue[] preds, ExecStats oi, PrintWriter optimizerDebugPW, PrintWriter queryPlanDebugPW,
			XQueryContext context) {
		this.pathExpr = pathExpr;
		this.predicates = preds;
		this.optimizerStats = oi;
		this.queryContext = context;
		// Each debug channel falls back to a shared no-op instance when its writer is null, so the
		// planner calls both listeners without null checks.
		if (optimizerDebugPW != null) {
			this.optimizerDebugger = new OptimizerDebugTrace(optimizerDebugPW, this.getDebugContext(), pathExpr, context);
		} else {
			this.optimizerDebugger = NoOpDebugListener.INSTANCE;
		}

		if (queryPlanDebugPW != null) {
			this.queryPlanDebugger = new QueryPlanDebug(queryPlanDebugPW, this.getDebugContext(), pathExpr, context);
		} else {
			this.queryPlanDebugger = NoOpIndexPlanListener.INSTANCE;
		}
		this.out = pathExpr.getSetting().getDebugWriter(context, 3);
	}

	/**
	 * True for node type codes 9 and 201 only; it reads no planner state.
	 */
	public static boolean isDocumentNode(Item top) {
		int type = top.getNodeType();
		return type == 9 || type == 201;
	}

	/**
	 * Returns null when the context node has no index list or when no step can be served;
	 * otherwise it returns the optimized StepSequence together with the indexed step.
	 */
	public PlanResult planIndexes(Item top, boolean topLevel) {
		AbstractNode lc = (AbstractNode) top.getNode();
		IndexList indexlist = lc.getIndexListIfAny();
		Set<String> ignoredIndexes = this.pathExpr.getIgnoredIndexes(this.queryContext);
		this.optimizerDebugger.addValue(top);
		this.optimizerDebugger.setOrdered(topLevel);
		this.optimizerDebugger.setLimit(indexlist != null ? indexlist.size() : 0);
		// Top-level calls report the indexes even when the list is null; nested calls report them
		// only when a list exists.
		if (topLevel || indexlist != null) {
			this.queryPlanDebugger.explainIndexes(lc, indexlist);
			this.optimizerDebugger.explainIndexes(lc, indexlist);
		}

		if (indexlist == null) {
			return null;
		}
		// Matches the non-ignored indexes against the root step; the first planPath call has no
		// previous match and no name index.
		IndexMatch indexMatch = IndexMatch.matchIndexes(indexlist, ignoredIndexes, this.pathExpr.getRootStep());
		this.optimizerDebugger.addNodeTest(indexMatch);
		LinkedEnds plan = this.planPath((StepExpr) this.pathExpr.getRootStep(), indexMatch, (IndexMatch) null, (ElementNameIndex) null);
		// The fallback runs only when the root's first child is boolean. Because a name index is
		// passed, planCondition skips planIndexLookup, so leaves can only come from
		// planNameLookup.
		if (plan == null && this.childIsBoolean()) {
			// Fall back to the element name index
			ElementNameIndex nameIndex = indexlist.getElementNameIndex();
			if (nameIndex != null) {
				plan = this.planPath(this.pathExpr.getRootStep(), null, null, nameIndex);
			}
		}

		if (plan != null) {
			// Both the raw and the optimized sequence go to the listeners, but only the optimized
			// one is returned.
			StepSequence initialIndexPlan = plan.getFirst();
			StepSequence optimizedIndexPlan = initialIndexPlan.optimize();
			this.optimizerDebugger.explainPlans(initialIndexPlan, optimizedIndexPlan, this.indexedStep);
			this.queryPlanDebugger.explainPlans(initialIndexPlan, optimizedIndexPlan, this.indexedStep);
			return new PlanResult(optimizedIndexPlan, this.indexedStep);
		} else {
			this.optimizerDebugger.explainPlan(top, topLevel);
			this.queryPlanDebugger.explainPlan(top, topLevel);
			return null;
		}
	}

	/**
	 * Ends only the optimizer trace; the query-plan listener is not finished here.
	 */
	public void finishDebugOutput() {
		this.optimizerDebugger.finish();
	}

	private XQueryStackTraceElementImpl getDebugContext() {
		return this.pathExpr.getInfo();
	}

	/**
	 * Plans one step from its child chain (via planStep) and its predicate (via planCondition).
	 * When the child chain has a plan, a predicate plan is hash-intersected into the chain's last
	 * link. Otherwise the predicate plan, or failing that a name-index lookup, becomes the result.
	 * Returns null when neither exists.
	 */
	private LinkedEnds planPath(StepExpr pathStep, IndexMatch indexMatch, IndexMatch oldMatch, ElementNameIndex nameIndex) {
		// The join's debug visitor is handed to every helper below so their decisions are
		// explained under this step.
		PlanVisitor polnDebug = this.optimizerDebugger.addJoin(indexMatch, oldMatch, pathStep, nameIndex);
		StepExpr childStep = pathStep.getChild();
		LinkedEnds pathPlan = null;
		if (childStep != null) {
			pathPlan = this.planStep(childStep, indexMatch, oldMatch, nameIndex, polnDebug);
		}

		// A negated predicate can only filter results that the child chain produces, so without a
		// child plan the step is abandoned.
		if (pathPlan == null && pathStep.hasPredicate() && pathStep.getPredicate().isNegated()) {
			polnDebug.setExplanation("Cannot look up a \'not\' condition in an index if the main branch part does not have an index lookup");
			return null;
		} else {
			LinkedEnds predPlan = null;
			if (pathStep.hasPredicate()) {
				predPlan = this.planCondition(pathStep.getPredicate(), indexMatch, oldMatch, nameIndex, polnDebug);
			}

			if (pathPlan == null) {
				if (predPlan == null) {
					if (nameIndex != null) {
						predPlan = this.planNameLookup(pathStep, nameIndex);
					}

					if (predPlan == null) {
						return null;
					}

					// The name lookup ignores the predicate, so predicate conditions not already
					// covered by the lookup's head become filters on its tail.
					if (pathStep.hasPredicate()) {
						this.addUnusedConditions(predPlan.getFirst(), predPlan.getLast(), pathStep.getPredicate(), polnDebug);
					}
				}

				// A main-path step served by its predicate becomes the indexed step. For any other
				// step, the unplanned child step is reapplied as a residual filter.
				if (pathStep.isMainPath()) {
					this.indexedStep = pathStep;
				} else if (childStep != null) {
					this.addUnusedConditions(predPlan.getFirst(), predPlan.getLast(), childStep, polnDebug);
				}

				polnDebug.setExplanation("Returning predPlan");
				polnDebug.addPlan(predPlan);
				return predPlan;
			} else {
				// The child chain was planned but the predicate was not, so the predicate's
				// uncovered conditions filter the chain's last link.
				if (predPlan == null) {
					if (pathStep.hasPredicate()) {
						this.addUnusedConditions(pathPlan.getFirst(), pathPlan.getLast(), pathStep.getPredicate(), polnDebug);
					}
				} else {
					// The predicate plan becomes a hash intersection on the last link, carrying
					// the predicate's negation flag.
					HashIntersectStep cond = new HashIntersectStep(pathStep.getPredicate().isNegated(), predPlan.getFirst());
					this.addPredicate(pathPlan.getLast(), cond, polnDebug);
				}

				polnDebug.setExplanation("Returning pathPlan");
				polnDebug.addPlan(pathPlan);
				return pathPlan;
			}
		}
	}

	/**
	 * Only simple node steps are planned: the index match advances by this step and planPath
	 * recurses. A satisfiable main-path plan is returned as is. Otherwise the step becomes an axis
	 * node appended to the plan's tail, so results are checked against it.
	 */
	private LinkedEnds planStep(StepExpr pathStep, IndexMatch indexMatch, IndexMatch oldMatch, ElementNameIndex nameIndex, PlanVisitor polnDebug) {
		if (!pathStep.isSimpleNode()) {
			return null;
		} else {
			IndexMatch newMatch = IndexMatch.advance(indexMatch, oldMatch, pathStep);
			LinkedEnds plan = this.planPath(pathStep, newMatch, indexMatch, nameIndex);
			if (plan == null) {
				return null;
			}
			if (pathStep.isMainPath() && plan.getFirst().isSatisfiable()) {
				polnDebug.onQuery(pathStep);
			} else {
				AxisStep thisNode = pathStep.toAxisStep();
				thisNode.initialize(pathStep.getParent());
				PlanLink currentLast = plan.getLast();
				// When this step is the indexed step, the axis node is ANDed onto the last link
				// instead of chained after it. Either way it becomes the new tail.
				if (pathStep == this.indexedStep) {
					this.addPredicate(currentLast, thisNode, polnDebug);
				} else {
					polnDebug.addSettingNextOnLast(currentLast, thisNode);
					currentLast.setNextStep(thisNode);
				}

				plan.setLast(thisNode);
			}
			return plan;
		}
	}

	/**
	 * Accumulates filters on a node: the first call sets the predicate, and later calls wrap it,
	 * so calls with a, b and c yield ((a AND b) AND c).
	 */
	private void addPredicate(PlanLink node, NodeReadAccess cond, PlanVisitor polnDebug) {
		if (node.getPredicate() == null) {
			polnDebug.addSettingCondition(node, cond);
			node.setPredicate(cond);
		} else {
			polnDebug.addAndingCondition(node, cond);
			ConjunctionPredicate andcond = new ConjunctionPredicate(node.getPredicate(), cond);
			node.setPredicate(andcond);
		}
	}

	/**
	 * A direct index lookup is tried only when no name index is in play; otherwise, or when the
	 * lookup fails, the condition is decomposed structurally.
	 */
	private LinkedEnds planCondition(QueryCondition step, IndexMatch indexMatch, IndexMatch oldMatch, ElementNameIndex nameIndex, PlanVisitor polnDebug) {
		if (nameIndex == null) {
			IndexLookup plan = this.planIndexLookup(step, indexMatch, oldMatch, polnDebug);
			if (plan != null) {
				return new LinkedEnds(plan);
			}
		}

		return this.planCompound(step, indexMatch, oldMatch, nameIndex, polnDebug);
	}

	/**
	 * Name tests are planned as nested steps, and AND and OR go to their planners; any other
	 * condition yields null here.
	 */
	private LinkedEnds planCompound(QueryCondition step, IndexMatch indexMatch, IndexMatch oldMatch, ElementNameIndex nameIndex, PlanVisitor polnDebug) {
		if (step.isNameTest()) {
			return this.planStep(step.asConjunction(), indexMatch, oldMatch, nameIndex, polnDebug);
		} else if (step.isAndCondition()) {
			return this.planAnd(step.asLocation(), indexMatch, oldMatch, nameIndex, polnDebug);
		} else {
			return step.isOrCondition() ? this.planOr(step.asCall(), indexMatch, oldMatch, nameIndex, polnDebug) : null;
		}
	}

	/**
	 * Builds key lists for the match entries added since oldMatch and keeps those that apply a
	 * condition which is not already a dependency. It prunes them and intersects their lookups
	 * into one driving node. Unused conditions are then tried as sub-plans, then added as residual
	 * filters. Finally a parent name test is added unless some match was exact.
	 */
	private IndexLookup planIndexLookup(QueryCondition step, IndexMatch indexMatch, IndexMatch oldMatch, PlanVisitor polnDebug) {
		List<IndexPlan> keyLists = new ArrayList<IndexPlan>();
		Set<QueryCondition> redundantConditions = step.getDependencies();
		StepExpr parent = step.getParent();
		List<QueryCondition> conds = step.getSortedConditions();

		IndexMatch match;
		// Walks back from indexMatch, stopping before oldMatch, so only this step's entries are
		// seen; entries that have a spec are skipped.
		for (match = indexMatch; match != oldMatch; match = match.getPrev()) {
			if (match.getSpec() == null) {
				IndexPlan keyList = this.buildKeyList(match, conds, polnDebug);
				if (keyList != null) {
					Set<QueryCondition> appliedConditions = new HashSet<QueryCondition>();
					BitSet keyListConditions = keyList.getConditions();

					for (int condCtr = 0; condCtr < conds.size(); ++condCtr) {
						if (keyListConditions.get(condCtr)) {
							appliedConditions.add(conds.get(condCtr));
						}
					}

					// A key list whose applied conditions are all dependencies of the step adds
					// nothing and is dropped; an empty applied set also counts as contained.
					if (!redundantConditions.containsAll(appliedConditions)) {
						keyLists.add(keyList);
					}
				}
			}
		}

		if (keyLists.isEmpty()) {
			return null;
		}

		// Sorting comes first because the redundancy pass always keeps the first two lists.
		if (keyLists.size() > 1) {
			IndexPlan.sortPlans(keyLists, polnDebug);
			this.removeRedundantKeyLists(keyLists, polnDebug);
			this.pruneKeyLists(keyLists);
		}

		IndexLookup lookupNode = null;
		BitSet usedConds = new BitSet(conds.size());
		boolean nameMatchesExactly = false;
		// Intersect the lookups; the one satisfying most order steps drives the plan
		for (IndexPlan keyList : keyLists) {
			IndexLookup plan = keyList.createNode(this.queryContext, parent);
			BitSet keyListConditions = keyList.getConditions();
			if (lookupNode == null) {
				lookupNode = plan;
				if (this.optimizerStats != null && keyList.getOrderStepsSatisfied() > 0) {
					this.optimizerStats.setOrderStepCount(keyList.getOrderStepsSatisfied());
					this.optimizerStats.setLastOrder(keyList.getLastOrderIndex());
				}
			} else {
				HashIntersectStep cond;
				// A later list that satisfies more order-by steps replaces the driver, and the old
				// driver becomes the intersected side. For example, a driver with 1 step is
				// replaced by a list with 2. Without statistics the first list always drives.
				if (this.optimizerStats != null && keyList.getOrderStepsSatisfied() > this.optimizerStats.getOrderStepCount()) {
					cond = new HashIntersectStep(false, lookupNode);
					lookupNode = plan;
					this.optimizerStats.setOrderStepCount(keyList.getOrderStepsSatisfied());
					this.optimizerStats.setLastOrder(keyList.getLastOrderIndex());
				} else {
					cond = new HashIntersectStep(false, plan);
				}

				polnDebug.addIndexAnding(lookupNode, cond);
				this.addPredicate(lookupNode, cond, polnDebug);
			}

			usedConds.or(keyListConditions);
			// Applied conditions are recorded on the lookup that applies them, not on the driver.
			for (int condCtr = 0; condCtr < keyListConditions.size(); ++condCtr) {
				if (keyListConditions.get(condCtr)) {
					plan.addCondition(conds.get(condCtr));
				}
			}

			if (keyList.getMatch().isNameMatchesExactly()) {
				nameMatchesExactly = true;
			}
		}

		// Conditions no key list used get a second chance as compound sub-plans without a name
		// index, intersected into the driver.
		for (int condCtr = 0; condCtr < conds.size(); ++condCtr) {
			if (!usedConds.get(condCtr)) {
				QueryCondition cond = conds.get(condCtr);
				LinkedEnds conditionSubPlan = this.planCompound(cond, indexMatch, oldMatch, null, polnDebug);
				if (conditionSubPlan != null) {
					HashIntersectStep intersect = new HashIntersectStep(false, conditionSubPlan.getFirst());
					this.addPredicate(lookupNode, intersect, polnDebug);
					usedConds.set(condCtr);
				}
			}
		}

		// Whatever is still unused and is not a dependency becomes a residual predicate on the
		// driver.
		for (int condCtr = 0; condCtr < conds.size(); ++condCtr) {
			if (!usedConds.get(condCtr)) {
				QueryCondition cond = conds.get(condCtr);
				if (!redundantConditions.contains(cond)) {
					polnDebug.addAddedCondition(cond, lookupNode);
					this.addUnusedConditions(lookupNode, lookupNode, cond, polnDebug);
				}
			}
		}

		// When no match covered the element name exactly, a self step on the parent's QName
		// restricts the lookup results to that name.
		if (!parent.isEmpty() && !nameMatchesExactly && parent.getSubtype() == 0) {
			QName elementname = parent.getQName();
			if (elementname != null) {
				AxisStep nametest = parent.toSelfStep();
				this.addPredicate(lookupNode, nametest, polnDebug);
			}
		}

		return lookupNode;
	}

	/**
	 * Takes, for each key value in turn, the first condition that createOptimized accepts, and
	 * returns null as soon as a value finds none. It also records the covered conditions, where
	 * range and bound steps start, range ends, and how many leading order-by steps the index order
	 * satisfies.
	 */
	private IndexPlan buildKeyList(IndexMatch match, List<QueryCondition> conds, PlanVisitor polnDebug) {
		IndexPlan keyList = null;
		IndexSpec root = match.getRoot();
		IndexSpec value = root.getFirstChildValue();
		int orderStepsSatisfied = 0;
		// Position of the last satisfied order step when a descending-score full-text index serves
		// it; otherwise -1.
		int orderByScoreSatisfiedIndex = -1;
		boolean ascendingOrderOptimization = true;
		boolean requireExistsQuantifier = false;
		boolean seenFullTextCondition = false;

		// One condition has to match each value of the index key
		do {
			QueryCondition lookupStep = null;
			// A null value means the key is the root spec itself: its type and full-text flag are
			// used, and the do-while runs exactly once.
			boolean indexIsFullText = value == null ? root.hasFullText() : value.hasFullText();
			int indexValueType = value == null ? root.getType() : value.getType();
			int condCtr = 0;

			while (condCtr < conds.size()) {
				boolean implicitExists = false;
				QueryCondition cond = conds.get(condCtr);
				lookupStep = cond.createOptimized(this.queryContext, value, match.getIndex(), indexValueType, indexIsFullText, this.predicates, false, polnDebug,
						this.queryPlanDebugger);
				if (lookupStep == null) {
					++condCtr;
				} else {
					// After an exists, name-test or range step, or after a full-text step, later
					// conditions are reduced to exists tests. Conditions that combine with full
					// text are reduced only after the former, and others only if they are not
					// already exists or name tests.
					if (requireExistsQuantifier || seenFullTextCondition) {
						if (lookupStep.combinesWithFullText()) {
							if (requireExistsQuantifier) {
								polnDebug.addImplicitExists(match, lookupStep, keyList, requireExistsQuantifier, seenFullTextCondition);
								lookupStep = lookupStep.createExistsTest();
								implicitExists = true;
							}
						} else if (!lookupStep.isExists() && !lookupStep.isNameTest()) {
							polnDebug.addImplicitExists(match, lookupStep, keyList, requireExistsQuantifier, seenFullTextCondition);
							lookupStep = lookupStep.createExistsTest();
							implicitExists = true;
						}
					}

					if (keyList == null) {
						keyList = new IndexPlan(match, this.predicates);
					}

					// A condition reduced to an exists test is not marked as covered, so
					// planIndexLookup still handles it afterwards.
					if (!implicitExists) {
						keyList.setCondition(condCtr);
					}

					keyList.getIndexValueTypes().add(indexValueType);
					lookupStep = lookupStep.registerIn(keyList);
					// An order step counts only if every earlier key value satisfied one and this
					// condition's 1-based order spec is the next one. For example, at key step 1
					// with 1 step satisfied, order spec index 2 qualifies.
					if (orderStepsSatisfied == keyList.getCurrentStep() && keyList.getCurrentStep() == lookupStep.getOrderSpecIndex() - 1) {
						// The first key step fixes the direction, and later steps must match it.
						if (keyList.getCurrentStep() == 0) {
							ascendingOrderOptimization = lookupStep.isAscending();
						}

						if (indexIsFullText) {
							// A full-text key satisfies ordering only when the order is descending
							// and the index is ordered by descending score.
							if (lookupStep.isAscending() == ascendingOrderOptimization && !lookupStep.isAscending() && match.getIndex().getOrdering() == MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE) {
								++orderStepsSatisfied;
								orderByScoreSatisfiedIndex = orderStepsSatisfied - 1;
							}
						} else if (lookupStep.isAscending() == ascendingOrderOptimization) {
							++orderStepsSatisfied;
						}
					}

					if (lookupStep.isExists() || lookupStep.isNameTest()) {
						if (!seenFullTextCondition) {
							if (keyList.getRangeStepIndex() == -1) {
								keyList.markRangeStep();
							}

							requireExistsQuantifier = true;
							polnDebug.setRequireExistsQuantifier(match, keyList, requireExistsQuantifier, lookupStep, seenFullTextCondition);
						}
					} else if (!lookupStep.isFullText() && !lookupStep.isFtContains()) {
						if (lookupStep.isStartsWith() || lookupStep.isLessThan() || lookupStep.isLessOrEqual() || lookupStep.isGreaterThan() || lookupStep.isGreaterOrEqual()) {
							keyList.markRangeStep();
							requireExistsQuantifier = true;
							polnDebug.setRequireExistsQuantifier(match, keyList, requireExistsQuantifier, lookupStep, seenFullTextCondition);
						}
					} else {
						keyList.markBoundStep();
						seenFullTextCondition = true;
						polnDebug.setSeenFullTextCondition(match, keyList, requireExistsQuantifier, lookupStep, seenFullTextCondition);
					}

					// A lower or upper bound may be closed by a later condition; the less-than
					// forms search with descending set to true.
					if (!cond.isLessThan() && !cond.isLessOrEqual()) {
						if (cond.isGreaterThan() || cond.isGreaterOrEqual()) {
							this.addRangeCondition(match, indexValueType, indexIsFullText, conds, value, condCtr, false, keyList, polnDebug);
						}
					} else {
						this.addRangeCondition(match, indexValueType, indexIsFullText, conds, value, condCtr, true, keyList, polnDebug);
					}
					// Only one condition is used per key value.
					break;
				}
			}

			// Also reached when conds is empty, so an index with no matching condition is
			// rejected.
			if (lookupStep == null) {
				polnDebug.addStoppingMatch(match, keyList, requireExistsQuantifier, lookupStep, seenFullTextCondition, value, conds);
				return null;
			}

			keyList.advanceStep();
			polnDebug.addLookupStep(keyList, requireExistsQuantifier, seenFullTextCondition, value, conds);
			value = value == null ? null : value.getNextSiblingValue();
		} while (value != null);

		keyList.setOrderStepsSatisfied(orderStepsSatisfied);
		keyList.setLastOrderIndex(orderByScoreSatisfiedIndex);
		keyList.setOrderAscending(ascendingOrderOptimization);
		return keyList;
	}

	// Looks for a later condition that closes the range opened by the condition at startIdx
	private void addRangeCondition(IndexMatch match, int indexValueType, boolean indexIsFullText, List<QueryCondition> conds, IndexSpec value, int startIdx,
			boolean descending, IndexPlan keyList, PlanVisitor polnDebug) {
		// A start condition of subtype 10 without a leaf value gets no range end.
		ValuePredicate cond1Leaf = conds.get(startIdx).asSteps();
		if (cond1Leaf.getSubtype() == 10 && cond1Leaf.getLeafValue() == null) {
			return;
		}

		// The first later leaf that createOptimized returns unchanged and that canJoinWith accepts
		// becomes the range limit and is marked covered; any later candidates are ignored.
		for (int endIdx = startIdx + 1; endIdx < conds.size(); ++endIdx) {
			QueryCondition cond2 = conds.get(endIdx);
			if (cond2.isLeaf()) {
				ValuePredicate cond2Leaf = cond2.asSteps();
				QueryCondition lookupStep = cond2Leaf.createOptimized(this.queryContext, value, match.getIndex(), indexValueType, indexIsFullText, this.predicates, false,
						polnDebug, this.queryPlanDebugger);
				if (lookupStep == cond2 && cond1Leaf.canJoinWith(cond2Leaf, descending, this.predicates)) {
					keyList.setCondition(endIdx);
					keyList.setRangeLimit(cond2Leaf);
					break;
				}
			}
		}

	}

	/**
	 * Drops every key list that a remaining list beats through isBetterThan, then prunes lists
	 * that add no conditions, as in {0}, {1}, {0,1}, where the third goes. The entry updater sees
	 * the list before and after.
	 */
	private void removeRedundantKeyLists(List<IndexPlan> keyLists, PlanVisitor polnDebug) {
		EntryUpdater icd = polnDebug.newIndexComparisons();
		icd.applyEntries(keyLists, false);
		Iterator<IndexPlan> iterator = keyLists.iterator();

		while (iterator.hasNext()) {
			IndexPlan kl1 = iterator.next();
			for (IndexPlan kl2 : keyLists) {
				if (kl2 == kl1) {
					continue;
				}
				// Removed lists leave the list at once, so only survivors are compared, and the
				// break exits the inner loop before the list changes under it.
				boolean kl2isBetterThanKl1 = kl2.isBetterThan(kl1, polnDebug);
				if (kl2isBetterThanKl1) {
					icd.replaceEntry(kl1, kl2);
					iterator.remove();
					break;
				}
			}
		}

		// Drop key lists that add no conditions to the ones before them
		if (keyLists.size() > 2) {
			iterator = keyLists.iterator();
			// The first two lists seed the union and are never dropped in this phase.
			BitSet conditions = (BitSet) iterator.next().getConditions().clone();
			conditions.or(iterator.next().getConditions());

			while (iterator.hasNext()) {
				IndexPlan ikl = iterator.next();
				int numConditions = conditions.cardinality();
				conditions.or(ikl.getConditions());
				if (numConditions == conditions.cardinality()) {
					iterator.remove();
				}
			}
		}

		icd.applyEntries(keyLists, true);
	}

	// Keeps only the type 8 index with the lowest average fanout
	private void pruneKeyLists(List<IndexPlan> keyLists) {
		List<Integer> toBeRemoved = new ArrayList<Integer>();
		double bestRatio = 0.0D;
		int bestIndexIdx = -1;
		Iterator<IndexPlan> keyListsIter = keyLists.iterator();

		// Example with type-8 fanouts 5, 3 and 4 at positions 0, 1 and 2: 1 replaces 0, which is
		// queued, and then 2 loses and is queued. Ties keep the earlier list, and other index
		// types are untouched.
		for (int i = 0; keyListsIter.hasNext(); ++i) {
			AbstractIndex index = keyListsIter.next().getMatch().getIndex();
			int indexType = index.getType();
			if (indexType == 8) {
				double iRatio = index.getAverageFanout();
				if (bestIndexIdx == -1) {
					bestIndexIdx = i;
					bestRatio = iRatio;
				} else if (iRatio < bestRatio) {
					toBeRemoved.add(0, bestIndexIdx);
					bestIndexIdx = i;
					bestRatio = iRatio;
				} else {
					toBeRemoved.add(0, i);
				}
			}
		}

		// Remove from the highest position down so earlier removals don't shift later ones
		Collections.sort(toBeRemoved, Collections.reverseOrder());
		Iterator<Integer> toBeRemovedIter = toBeRemoved.iterator();

		while (toBeRemovedIter.hasNext()) {
			int j = toBeRemovedIter.next();
			// j is a primitive int, so this removes by position rather than by value.
			keyLists.remove(j);
		}

	}

	/**
	 * An always-false OR, or either side failing to plan, yields null because every branch must be
	 * looked up. Otherwise both plan heads become children of one ConjunctionPlan node.
	 */
	private LinkedEnds planOr(OrCondition orNode, IndexMatch indexMatch, IndexMatch oldMatch, ElementNameIndex nameIndex, PlanVisitor polnDebug) {
		if (orNode.isAlwaysFalse()) {
			return null;
		} else {
			QueryCondition leftChild = orNode.getLeft();
			QueryCondition rightChild = orNode.getRight();
			LinkedEnds leftPlan = this.planCondition(leftChild, indexMatch, oldMatch, nameIndex, polnDebug);
			if (leftPlan == null) {
				return null;
			} else {
				LinkedEnds rightPlan = this.planCondition(rightChild, indexMatch, oldMatch, nameIndex, polnDebug);
				if (rightPlan == null) {
					return null;
				} else {
					List<StepSequence> children = new ArrayList<StepSequence>(2);
					children.add(leftPlan.getFirst());
					children.add(rightPlan.getFirst());
					polnDebug.addIndexOring(children, orNode);
					ConjunctionPlan inodeOr = new ConjunctionPlan(children);
					return new LinkedEnds(inodeOr);
				}
			}
		}
	}

	/**
	 * Intersects the right plan into the left plan's tail, or the left into the right when the
	 * left child is negated. When only one side plans, the other side's uncovered conditions
	 * become its filters.
	 */
	private LinkedEnds planAnd(AndCondition andNode, IndexMatch indexMatch, IndexMatch oldMatch, ElementNameIndex nameIndex, PlanVisitor polnDebug) {
		QueryCondition leftChild = andNode.getLeft();
		QueryCondition rightChild = andNode.getRight();
		LinkedEnds leftPlan;
		LinkedEnds rightPlan;
		// A satisfied AND plans its sides through planCompound; an unsatisfied one uses
		// planCondition, so direct index lookups are allowed, unless it is contradictory.
		if (!andNode.isUnsatisfied()) {
			leftPlan = this.planCompound(leftChild, indexMatch, oldMatch, nameIndex, polnDebug);
			rightPlan = this.planCompound(rightChild, indexMatch, oldMatch, nameIndex, polnDebug);
		} else {
			if (andNode.isContradictory()) {
				return null;
			}

			leftPlan = this.planCondition(leftChild, indexMatch, oldMatch, nameIndex, polnDebug);
			rightPlan = this.planCondition(rightChild, indexMatch, oldMatch, nameIndex, polnDebug);
			// A negated side cannot stand alone, so the AND fails when its partner has no plan.
			if (leftChild.isNegated() && rightPlan == null || rightChild.isNegated() && leftPlan == null) {
				return null;
			}
		}

		if (leftPlan == null) {
			if (rightPlan == null) {
				return null;
			} else {
				this.addUnusedConditions(rightPlan.getFirst(), rightPlan.getLast(), leftChild, polnDebug);
				return rightPlan;
			}
		} else {
			if (rightPlan == null) {
				this.addUnusedConditions(leftPlan.getFirst(), leftPlan.getLast(), rightChild, polnDebug);
			} else {
				HashIntersectStep cond;
				// A negated left side becomes a filter with the negation flag set on the right
				// plan, which is returned.
				if (leftChild.isNegated()) {
					cond = new HashIntersectStep(true, leftPlan.getFirst());
					this.addPredicate(rightPlan.getLast(), cond, polnDebug);
					return rightPlan;
				}

				cond = new HashIntersectStep(rightChild.isNegated(), rightPlan.getFirst());
				this.addPredicate(leftPlan.getLast(), cond, polnDebug);
			}

			return leftPlan;
		}
	}

	/**
	 * Adds each sorted condition of pred that the source's dependencies lack as a predicate step
	 * on node, and adds nothing when pred itself is a dependency. Coverage is checked on the
	 * source, usually the plan head, while filters go on node, usually the tail.
	 */
	private void addUnusedConditions(NodeStep usedConditionsSource, PlanLink node, QueryCondition pred, PlanVisitor polnDebug) {
		Set<QueryCondition> ccs = usedConditionsSource.getDependencies();
		if (ccs.contains(pred)) {
			return;
		}

		Iterator<QueryCondition> conditionIter = pred.getSortedConditions().iterator();

		while (conditionIter.hasNext()) {
			QueryCondition conjunctionCondition = conditionIter.next();
			if (!ccs.contains(conjunctionCondition)) {
				this.addPredicate(node, new InodePredicateStep(conjunctionCondition), polnDebug);
			}
		}

	}

	/**
	 * Only non-empty subtype-0 steps with a valid QName that the index matches get a lookup. The
	 * key is the bare local name when there is no namespace, otherwise namespace and local name
	 * joined by a space: URI "u" and local name "item" give "u item".
	 */
	private LinkedEnds planNameLookup(StepExpr pathStep, ElementNameIndex nameIndex) {
		if (!pathStep.isEmpty() && pathStep.getSubtype() == 0) {
			QName elementName = pathStep.getQName();
			if (!NameUtil.isValidName(elementName)) {
				return null;
			} else {
				String uri = elementName.getNamespaceURI();
				String local = elementName.getLocalPart();
				boolean applies = nameIndex.matches(uri, local);
				this.optimizerDebugger.addElement(elementName, applies, nameIndex);
				if (!applies) {
					return null;
				} else {
					String key = uri.length() == 0 ? local : uri + ' ' + local;
					IndexLookup lookupNode = new IndexLookup(nameIndex, false);
					if (this.out != null) {
						this.out.println(this.getDebugContext() + "Looking up \"" + key + "\" in index \"" + nameIndex.getName() + "\"");
					}

					// The node iterator is fetched here, when the plan is built.
					lookupNode.setNodeIterator(nameIndex.getNodesByKey(key));
					return new LinkedEnds(lookupNode);
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * False when the root step has no child.
	 */
	private boolean childIsBoolean() {
		StepExpr child = this.pathExpr.getRootStep().getChild();
		if (child == null) {
			return false;
		} else {
			return child.isBoolean();
		}
	}
}
