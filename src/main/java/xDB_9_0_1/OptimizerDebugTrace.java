/*
 * Records how the index optimizer reached its plan for one path expression as an XML DOM tree, and
 * prints that tree pretty-printed to the debug writer when finish is called. The outer tracer and
 * its three nested helpers all append into one shared Document, and each keeps its own
 * currentElement cursor. A step creates a child, moves the cursor into it, fills it, then moves
 * back through getParentNode, so the cursor ends where it began. Helpers returned by addJoin,
 * newIndexComparisons and newOptimizerVdm start from the caller's cursor at that moment but move
 * only their own, so the outer cursor stays put. finish has to come last, since it stamps the end
 * time on the current element and serializes the whole document; anything added later is never
 * printed.
 */
package xDB_9_0_1;

import com.minetra.util.interfaces.StringWriter;

import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSSerializer;

/** This class creates the indexplan debug trace. */
public class OptimizerDebugTrace extends IndexPlanExplainer implements PlanBuilder
{
    /**
     * Every index listed by explainIndexes is added here and the set is never cleared, so across
     * repeated explainIndexes calls it only grows; addNodeTest subtracts the matched indexes from
     * a copy to find the ones filtered out.
     */
    private Set<PersistentIndex> consideredIndexes = new HashSet<PersistentIndex>();
    /**
     * Receives the serialized XML once, in finish.
     */
    private final PrintWriter debugWriter;
    /**
     * Session whose temporary DOM implementation supplies the serializer used in finish.
     */
    private final AbstractSession domProvider;
    /**
     * Built in the constructor; remains null if no document builder can be configured.
     */
    private Document document;

    /** Current DOM insertion point for all trace items */
    private Element currentElement;

    /** The top level trace element; i.e, the current element when we start. */
    private Element rootElement;

    /**
     * Field initializers run after the super constructor call and before the constructor body, so
     * this is the construction time and the base for the duration written in finish.
     */
    private Date startTime = getTimestamp();

    /**
     * Creates the document with an optimizertrace root carrying the start time and makes that root
     * both the cursor and rootElement; a ParserConfigurationException is printed and swallowed,
     * and construction still completes.
     */
    public OptimizerDebugTrace(PrintWriter optimizerDebug, XQueryStackTraceElementImpl exprInfo, PathExpression pathExpr, XQueryContext queryContext)
    {
        super(optimizerDebug, exprInfo, pathExpr, queryContext);
        domProvider = queryContext.getSession();
        debugWriter = optimizerDebug;

        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            currentElement = document.createElement("optimizertrace");
            rootElement = currentElement;
            currentElement.setAttribute("starttime", startTime.toString());
            document.appendChild(currentElement);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * addValue, setLimit and setOrdered write onto rootElement rather than the cursor, so they
     * land on the top element whatever nesting is open; calling one again overwrites its
     * attribute.
     */
    public void addValue(Item top)
    {
        rootElement.setAttribute("top", top.toDebugString());
    }

    /**
     * The size is written in decimal, e.g. 12 gives initialindexlistsize="12".
     */
    public void setLimit(int size)
    {
        rootElement.setAttribute("initialindexlistsize", Integer.toString(size));
    }

    public void setOrdered(boolean topLevel)
    {
        rootElement.setAttribute("toplevel", Boolean.toString(topLevel));
    }

    @Override
    public void explainIndexes(AbstractNode lc, IndexList indexlist)
    {
        // Attributes go on the current element, which is still the root if nothing has moved the
        // cursor; queryText, info, pathExpr and queryContext are inherited from
        // IndexPlanExplainer.
        currentElement.setAttribute("node", lc.getFullPath());

        // Without trimmed query text no trimmedquerytext element is added.
        if (queryText != null) {
            Element queryTextElement = document.createElement("trimmedquerytext");
            currentElement.appendChild(queryTextElement);
            queryTextElement.setTextContent(queryText);
        }

        currentElement.setAttribute("exprInfo", info.toString());

        // Renders the root step of the path expression into a string buffer so it can be stored as
        // the text of the expression element.
        StringWriter tmpWriter = new StringWriter();
        PrintWriter tmpPrintWriter = new PrintWriter(tmpWriter);
        pathExpr.getRootStep().printTo(tmpPrintWriter, false);
        Element expressionElement = document.createElement("expression");
        currentElement.appendChild(expressionElement);
        expressionElement.setTextContent(tmpWriter.toString());

        // Pushes a container for the index list; the pop below makes the ignored-index block its
        // sibling rather than its child.
        Element newElement = document.createElement("initialconsideredindexes");
        currentElement.appendChild(newElement);
        currentElement = newElement;

        // A null list still leaves an empty initialconsideredindexes element.
        if (indexlist != null) {
            Iterator<PersistentIndex> indexItr = indexlist.iterator();

            while (indexItr.hasNext()) {
                PersistentIndex indexBase = indexItr.next();
                Element indexElement = document.createElement("index");
                currentElement.appendChild(indexElement);
                indexElement.setAttribute("name", indexBase.getName());
                indexElement.setTextContent(indexBase.toString());

                // A userdescription child is written only when the index has a description.
                String userDescription = indexBase.getDescription();
                if (userDescription != null) {
                    Element userDescriptionElement = document.createElement("userdescription");
                    indexElement.appendChild(userDescriptionElement);
                    userDescriptionElement.setTextContent(userDescription);
                }

                // Kept so addNodeTest can report which of these indexes no match used.
                consideredIndexes.add(indexBase);
            }
        }

        // Pops from initialconsideredindexes back to the element the method started on.
        currentElement = (Element)currentElement.getParentNode();

        // Only names are available here, so ignored indexes are written by name alone; an empty
        // set writes no ignoredindexes element at all.
        Set<String> ignoredIndexes = pathExpr.getIgnoredIndexes(queryContext);

        if (!ignoredIndexes.isEmpty()) {
            newElement = document.createElement("ignoredindexes");
            currentElement.appendChild(newElement);
            currentElement = newElement;

            for (String ignoredIndex: ignoredIndexes) {
                newElement = document.createElement("ignoredindex");
                currentElement.appendChild(newElement);
                newElement.setAttribute("name", ignoredIndex);
            }

            // Restores the cursor to where the method started, so later trace calls append at the
            // same level.
            currentElement = (Element)currentElement.getParentNode();
        }
    }

    /**
     * Writes an initialindexmatches block with includedindexes, listing each match in the chain,
     * and filteredoutindexes, naming each considered index that no match in the chain uses. The
     * cursor descends two levels and is popped twice at the end, returning to where it started.
     */
    public void addNodeTest(IndexMatch indexMatch)
    {
        // Example: if explainIndexes listed A, B and C and the chain holds matches on A and C,
        // removing their indexes leaves B, so only B is written as filtered out; working on a copy
        // keeps consideredIndexes intact.
        Set<PersistentIndex> filteredOutIndexes = new HashSet<PersistentIndex>(consideredIndexes);

        Element newElement = document.createElement("initialindexmatches");
        currentElement.appendChild(newElement);
        currentElement = newElement;

        newElement = document.createElement("includedindexes");
        currentElement.appendChild(newElement);
        currentElement = newElement;

        // Walks backward from the given match through getPrev until null, so the given match is
        // written first; a null indexMatch leaves includedindexes empty and reports every
        // considered index as filtered out.
        for (IndexMatch imWalker = indexMatch; imWalker != null; imWalker = imWalker.getPrev()) {
            currentElement.appendChild(imWalker.toElement(document, null));
            filteredOutIndexes.remove(imWalker.getIndex());
        }

        // Pops from includedindexes to initialindexmatches so filteredoutindexes becomes its
        // sibling.
        currentElement = (Element)currentElement.getParentNode();
        newElement = document.createElement("filteredoutindexes");
        currentElement.appendChild(newElement);
        currentElement = newElement;

        // HashSet iteration, so the order of filteredoutindex elements is not fixed between runs.
        for (PersistentIndex index: filteredOutIndexes) {
            newElement = document.createElement("filteredoutindex");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("name", index.getName());
            currentElement = (Element)currentElement.getParentNode();
        }

        // Two pops: from filteredoutindexes to initialindexmatches, then back to the starting
        // element.
        currentElement = (Element)currentElement.getParentNode();
        currentElement = (Element)currentElement.getParentNode();
    }

    /**
     * Writes one elementnameindexsearch element per call; nameIndex is dereferenced only when
     * applies is true, so it may be null otherwise.
     */
    public void addElement(QName elementName, boolean applies, ElementNameIndex nameIndex)
    {
        Element newElement = document.createElement("elementnameindexsearch");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        currentElement.setAttribute("elementname", elementName.toString());
        currentElement.setAttribute("applicable", Boolean.toString(applies));
        if (applies)
            currentElement.setAttribute("indexname", nameIndex.getName());
        currentElement = (Element)currentElement.getParentNode();
    }

    @Override
    public void explainPlan(Item top, boolean topLevel)
    {
        // Records that no index plan was found, as an empty child holding the top item and the
        // top-level flag, and leaves the cursor unchanged.
        Element newElement = document.createElement("noindexesfound");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        currentElement.setAttribute("top", top.toString());
        currentElement.setAttribute("topLevel", Boolean.toString(topLevel));
        currentElement = (Element)currentElement.getParentNode();
    }

    /**
     * Writes a queryplans block holding the chosen plan both as text and as a DOM tree, plus the
     * initial plan as text when it is a different plan object.
     */
    @Override
    public void explainPlans(StepSequence initialIndexPlan, StepSequence optimizedIndexPlan, StepExpr walkRoot)
    {
        Element newElement = document.createElement("queryplans");
        currentElement.appendChild(newElement);
        currentElement = newElement;

        newElement = document.createElement("selectedplantext");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The text form is produced by writePlanText into a string buffer and then stored as the
        // element's text.
        writePlanText(optimizedIndexPlan, walkRoot, pw);
        currentElement.setTextContent(sw.toString());
        currentElement = (Element)currentElement.getParentNode();

        newElement = document.createElement("selectedplantree");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        // The plan writes its own structure beneath selectedplantree.
        optimizedIndexPlan.writeTo(document, currentElement);
        currentElement = (Element)currentElement.getParentNode();

        // Reference comparison: the initial plan is written only when it is a different object
        // from the optimized one, even if both would print the same.
        if (initialIndexPlan != optimizedIndexPlan) {
            newElement = document.createElement("initialplantext");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            writePlanText(initialIndexPlan, walkRoot, pw);
            currentElement.setTextContent(sw.toString());
            currentElement = (Element)currentElement.getParentNode();
        }

        // Pops out of queryplans back to the starting element.
        currentElement = (Element)currentElement.getParentNode();
    }

    /**
     * Prints the plan's explanation followed by the child of walkRoot, if it has one, so the text
     * shows the index plan and then the remaining step chain.
     */
    private static void writePlanText(NodeStep indexplan, StepExpr walkRoot, PrintWriter printWriter)
    {
        indexplan.explain(printWriter, false);
        if (walkRoot.hasChild())
            walkRoot.getChild().printTo(printWriter, true);
    }

    public void finish()
    {
        // endtime and duration go on the cursor, which is the root only if every earlier push was
        // popped; duration is in milliseconds, e.g. a start at 1000 ms and an end at 1250 ms gives
        // "250".
        Date endTime = getTimestamp();
        currentElement.setAttribute("endtime", endTime.toString());
        currentElement.setAttribute("duration", Long.toString(endTime.getTime() - startTime.getTime()));

        String text = null;
        // The serializer comes from the session's temporary DOM implementation, not from the
        // document's own implementation.
        LSSerializer serializer = domProvider.getTemporaryDOMImplementation().createLSSerializer();
        // A failure while setting pretty-print or serializing is printed and replaced by an empty
        // string, so no exception escapes and the writer still gets a print call.
        try {
            serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
            text = serializer.writeToString(document);
        } catch (Exception e) {
            e.printStackTrace();
            text = "";
        }
        debugWriter.print(text);
    }

    /**
     * Opens a getplanorlookupnode element under the current cursor and returns a visitor that
     * writes into it; the tracer's own cursor does not move.
     */
    public PlanVisitor addJoin(IndexMatch indexMatch, IndexMatch oldMatch, StepExpr step, ElementNameIndex nameIndex) {
        return new PlanOrLookupNodeDebugImpl(this, document, currentElement, indexMatch, oldMatch, step, nameIndex);
    }

    /**
     * Wall-clock time at the call, with millisecond precision.
     */
    private Date getTimestamp()
    {
        return new Date(System.currentTimeMillis());
    }

    /**
     * Visitor that records one plan-or-lookup decision; each method writes a child or an attribute
     * under the getplanorlookupnode element made in the constructor.
     */
    private static class PlanOrLookupNodeDebugImpl implements PlanVisitor
    {
        private final OptimizerDebugTrace owner;
        private Document document;

        /** Current DOM insertion point for all trace items */
        private Element currentElement;

        /** Points to the getPlanOrLookupNode block */
        private Element nodeElement;

        /**
         * Appends getplanorlookupnode under the passed element, points both the cursor and
         * nodeElement at it, then adds level and step only when a step is given.
         */
        public PlanOrLookupNodeDebugImpl(OptimizerDebugTrace optmizerDebug, Document document, Element passedCurrentElement, IndexMatch indexMatch, IndexMatch oldMatch, QueryCondition step, ElementNameIndex nameIndex)
        {
            this.document = document;
            owner = optmizerDebug;
            currentElement = passedCurrentElement;
            Element newElement = document.createElement("getplanorlookupnode");
            currentElement.appendChild(newElement);
            nodeElement = newElement;

            currentElement = newElement;

            if (step != null)
                currentElement.setAttribute("level", Integer.toString(step.getLevel()));

            if (step != null) {
                newElement = document.createElement("step");
                currentElement.appendChild(newElement);
                newElement.setTextContent(step.toString());
            }

            // nameIndex takes precedence for indexname; the match's index name is used only when
            // nameIndex is null, and with neither the attribute is omitted.
            if (nameIndex != null)
                currentElement.setAttribute("indexname", nameIndex.getName());
            else if (indexMatch != null)
                currentElement.setAttribute("indexname", indexMatch.getIndex().getName());

            if (indexMatch != null)
                currentElement.appendChild(indexMatch.toElement(document, null));

            // The old match is serialized under the name oldmatch, while the current match above
            // is passed null for that argument.
            if (oldMatch != null)
                currentElement.appendChild(oldMatch.toElement(document, "oldmatch"));
        }

        /**
         * Repeated calls overwrite the previous explanation; the attribute always goes on
         * nodeElement, not on any nested element.
         */
        public void setExplanation(String explanation)
        {
            nodeElement.setAttribute("explanation", explanation);
        }

        /**
         * Each call adds a new plan element, so several plans are kept in the order they are
         * offered.
         */
        public void addPlan(LinkedEnds plan)
        {
            Element planNode = document.createElement("plan");
            nodeElement.appendChild(planNode);
            planNode.setTextContent(plan.toString());
        }

        /**
         * These four condition methods share addConditionElement and differ only in the element
         * name they pass.
         */
        public void addIndexAnding(IndexLookup lookupNode, HashIntersectStep cond)
        {
            addConditionElement(lookupNode, cond, "indexanding");
        }

        public void addAndingCondition(PlanLink node, NodeReadAccess cond)
        {
            addConditionElement(node, cond, "andingcondition");
        }

        public void addSettingCondition(PlanLink node, NodeReadAccess cond)
        {
            addConditionElement(node, cond, "settingcondition");
        }

        public void addSettingNextOnLast(PlanLink node, NodeReadAccess cond)
        {
            addConditionElement(node, cond, "settingnextonlast");
        }

        /**
         * Writes cond and node as attributes of an empty element and pops straight back, leaving
         * the cursor unchanged.
         */
        private void addConditionElement(PlanLink node, NodeReadAccess cond, String elementName)
        {
            Element newElement = document.createElement(elementName);
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("cond", cond.toString());
            currentElement.setAttribute("node", node.toString());
            currentElement = (Element)currentElement.getParentNode();
        }

        /**
         * One index child per child sequence, holding its string form; an empty list leaves
         * indexoring with only its step attribute.
         */
        public void addIndexOring(List<StepSequence> children, QueryCondition step1)
        {
            Element newElement = document.createElement("indexoring");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("step", step1.toString());
            for (StepSequence child: children) {
                newElement = document.createElement("index");
                currentElement.appendChild(newElement);
                currentElement = newElement;
                currentElement.setAttribute("child", child.toString());
                currentElement = (Element)currentElement.getParentNode();
            }
            currentElement = (Element)currentElement.getParentNode();
        }

        public void addAddedCondition(QueryCondition cond, IndexLookup lookupNode)
        {
            Element newElement = document.createElement("addedcondition");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("condition", cond.toString());
            currentElement.setAttribute("lookupnode", lookupNode.toString());
            currentElement = (Element)currentElement.getParentNode();
        }

        /**
         * Records a lookup step: numindexvalues is the plan's current step and conditions its
         * condition set, while the lookup steps go in a child element; pispec and allconditions
         * follow as children. conds must be non-null here, unlike in addStoppingMatch.
         */
        public void addLookupStep(
                IndexPlan keyList, boolean requireExistsQuantifier,
                boolean seenFullTextCondition, IndexSpec piSpec,
                List<QueryCondition> conds
            )
        {
            Element newElement = document.createElement("addedlookupstep");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("numindexvalues", Integer.toString(keyList.getCurrentStep()));
            currentElement.setAttribute("conditions", keyList.getConditions().toString());

            newElement = document.createElement("lookupsteps");
            currentElement.appendChild(newElement);
            newElement.setTextContent(keyList.getLookupSteps().toString());

            currentElement.setAttribute("indexname", keyList.getMatch().getIndex().getName());
            currentElement.setAttribute("requireexistsquantifier", Boolean.toString(requireExistsQuantifier));
            currentElement.setAttribute("seenFullTextCondition", Boolean.toString(seenFullTextCondition));

            if (piSpec != null) {
                addPiSpec(piSpec);
            }

            addAllConditions(conds);

            currentElement = (Element)currentElement.getParentNode();
        }

        private void addPiSpec(IndexSpec piSpec)
        {
            Element newElement = document.createElement("pispec");
            currentElement.appendChild(newElement);
            newElement.setTextContent(piSpec.toString());
        }

        /**
         * Writes a snapshot of the plan state as attributes of one empty element; here the lookup
         * steps are an attribute rather than a child element as in addLookupStep.
         */
        public void setRequireExistsQuantifier(
                IndexMatch match, IndexPlan keyList, boolean requireExistsQuantifier,
                QueryCondition lookupStep, boolean seenFullTextCondition
            )
        {
            Element newElement = document.createElement("settingrequireexistsquantifier");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("numindexvalues", Integer.toString(keyList.getCurrentStep()));
            currentElement.setAttribute("conditions", keyList.getConditions().toString());
            currentElement.setAttribute("lookupsteps", keyList.getLookupSteps().toString());
            currentElement.setAttribute("indexname", keyList.getMatch().getIndex().getName());
            currentElement.setAttribute("requireexistsquantifier", Boolean.toString(requireExistsQuantifier));
            currentElement.setAttribute("seenFullTextCondition", Boolean.toString(seenFullTextCondition));
            currentElement = (Element)currentElement.getParentNode();
        }

        /**
         * Same attribute set as setRequireExistsQuantifier, written under
         * settingseenfulltextcondition instead.
         */
        public void setSeenFullTextCondition(
                IndexMatch match, IndexPlan keyList, boolean requireExistsQuantifier,
                QueryCondition lookupStep, boolean seenFullTextCondition
            )
        {
            Element newElement = document.createElement("settingseenfulltextcondition");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("numindexvalues", Integer.toString(keyList.getCurrentStep()));
            currentElement.setAttribute("conditions", keyList.getConditions().toString());
            currentElement.setAttribute("lookupsteps", keyList.getLookupSteps().toString());
            currentElement.setAttribute("indexname", keyList.getMatch().getIndex().getName());
            currentElement.setAttribute("requireexistsquantifier", Boolean.toString(requireExistsQuantifier));
            currentElement.setAttribute("seenFullTextCondition", Boolean.toString(seenFullTextCondition));
            currentElement = (Element)currentElement.getParentNode();
        }

        /**
         * Accepts a null keyList, lookupStep, piSpec or conds: a null keyList writes
         * numindexvalues as "0" and omits conditions and lookupsteps. The index name is read from
         * match, so match must be non-null.
         */
        public void addStoppingMatch(
                IndexMatch match, IndexPlan keyList, boolean requireExistsQuantifier,
                QueryCondition lookupStep, boolean seenFullTextCondition, IndexSpec piSpec,
                List<QueryCondition> conds
            )
        {
            Element newElement = document.createElement("stoppingmatch");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("indexname", match.getIndex().getName());
            currentElement.setAttribute("requireexistsquantifier", Boolean.toString(requireExistsQuantifier));
            currentElement.setAttribute("seenFullTextCondition", Boolean.toString(seenFullTextCondition));
            if (lookupStep != null)
                currentElement.setAttribute("lookupstep", lookupStep.toString());
            if (keyList != null) {
                currentElement.setAttribute("numindexvalues", Integer.toString(keyList.getCurrentStep()));
                currentElement.setAttribute("conditions", keyList.getConditions().toString());

                newElement = document.createElement("lookupsteps");
                currentElement.appendChild(newElement);
                newElement.setTextContent(keyList.getLookupSteps().toString());
            } else {
                currentElement.setAttribute("numindexvalues", "0");
            }

            if (piSpec != null) {
                addPiSpec(piSpec);
            }

            if (conds != null) {
                addAllConditions(conds);
            }

            currentElement = (Element)currentElement.getParentNode();
        }

        /**
         * Writes the whole condition list as one text node using the list's toString.
         */
        private void addAllConditions(List<QueryCondition> conds)
        {
            Element newElement = document.createElement("allconditions");
            currentElement.appendChild(newElement);
            newElement.setTextContent(conds.toString());
        }

        /**
         * match, keyList and lookupStep are each dereferenced, so none may be null.
         */
        public void addImplicitExists(
                IndexMatch match, QueryCondition lookupStep, IndexPlan keyList, boolean requireExistsQuantifier,
                boolean seenFullTextCondition
            )
        {
            Element newElement = document.createElement("settingimplicitexists");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("indexname", match.getIndex().getName());
            currentElement.setAttribute("requireexistsquantifier", Boolean.toString(requireExistsQuantifier));
            currentElement.setAttribute("seenFullTextCondition", Boolean.toString(seenFullTextCondition));
            currentElement.setAttribute("numindexvalues", Integer.toString(keyList.getCurrentStep()));
            currentElement.setAttribute("conditions", keyList.getConditions().toString());
            currentElement.setAttribute("lookupstep", lookupStep.toString());
            currentElement.setAttribute("lookupsteps", keyList.getLookupSteps().toString());
            currentElement = (Element)currentElement.getParentNode();
        }

        /**
         * Records a parent step being optimized out, naming its subtype and axis through
         * AxisStep's name lookups.
         */
        public void onQuery(StepExpr child)
        {
            Element newElement = document.createElement("optimizingoutparentstep");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("subtype", AxisStep.subtypeName(child.getSubtype()));
            currentElement.setAttribute("type", AxisStep.axisName(child.getAxisCode()));
            currentElement = (Element)currentElement.getParentNode();
        }

        /**
         * Each comparison method appends a block with betterindex and worseindex children without
         * moving the cursor, and the block name states the criterion; here it is the number of
         * order steps each plan satisfies.
         */
        public void addOrderStepsComparison(IndexPlan betterIKL, IndexPlan worseIKL)
        {
            Element topNewElement = document.createElement("indexcomparisononorderstepsstatisfied");
            currentElement.appendChild(topNewElement);

            Element newElement = document.createElement("betterindex");
            topNewElement.appendChild(newElement);
            newElement.setAttribute("indexname", betterIKL.getMatch().getIndex().getName());
            newElement.setAttribute("orderstepsstatisifed", Integer.toString(betterIKL.getOrderStepsSatisfied()));

            newElement = document.createElement("worseindex");
            topNewElement.appendChild(newElement);
            newElement.setAttribute("indexname", worseIKL.getMatch().getIndex().getName());
            newElement.setAttribute("orderstepsstatisifed", Integer.toString(worseIKL.getOrderStepsSatisfied()));
        }

        /**
         * The criterion here is whether each index match covers the complete path.
         */
        public void addMatchesPathComparison(IndexPlan betterIKL, IndexPlan worseIKL)
        {
            Element topNewElement = document.createElement("indexcomparisononmatchescompletepath");
            currentElement.appendChild(topNewElement);

            Element newElement = document.createElement("betterindex");
            topNewElement.appendChild(newElement);
            newElement.setAttribute("indexname", betterIKL.getMatch().getIndex().getName());
            newElement.setAttribute("matchescompletepath", Boolean.toString(betterIKL.getMatch().isMatchesCompletePath()));

            newElement = document.createElement("worseindex");
            topNewElement.appendChild(newElement);
            newElement.setAttribute("indexname", worseIKL.getMatch().getIndex().getName());
            newElement.setAttribute("matchescompletepath", Boolean.toString(worseIKL.getMatch().isMatchesCompletePath()));
        }

        /**
         * Each index's statistics write their own attributes onto the betterindex and worseindex
         * elements.
         */
        public void addSelectivityComparison(IndexPlan betterIKL, IndexPlan worseIKL)
        {
            Element topNewElement = document.createElement("indexcomparisononindexselectivity");
            currentElement.appendChild(topNewElement);

            Element newElement = document.createElement("betterindex");
            topNewElement.appendChild(newElement);
            AbstractIndex betterIndex = betterIKL.getMatch().getIndex();
            newElement.setAttribute("indexname", betterIndex.getName());
            betterIndex.getStatistics().writeAttributes(newElement);

            newElement = document.createElement("worseindex");
            topNewElement.appendChild(newElement);
            AbstractIndex worseIndex = worseIKL.getMatch().getIndex();
            newElement.setAttribute("indexname", worseIndex.getName());
            worseIndex.getStatistics().writeAttributes(newElement);
        }

        /**
         * The criterion here is the priority of each index match.
         */
        public void addPriorityComparison(IndexPlan betterIKL, IndexPlan worseIKL)
        {
            Element topNewElement = document.createElement("indexcomparisononpriority");
            currentElement.appendChild(topNewElement);

            Element newElement = document.createElement("betterindex");
            topNewElement.appendChild(newElement);
            newElement.setAttribute("indexname", betterIKL.getMatch().getIndex().getName());
            newElement.setAttribute("priority", Integer.toString(betterIKL.getMatch().getPriority()));

            newElement = document.createElement("worseindex");
            topNewElement.appendChild(newElement);
            newElement.setAttribute("indexname", worseIKL.getMatch().getIndex().getName());
            newElement.setAttribute("priority", Integer.toString(worseIKL.getMatch().getPriority()));
        }

        /**
         * The comparison recorder nests its own indexcomparisons element under this node.
         */
        public EntryUpdater newIndexComparisons()
        {
            return new IndexComparisonsDebugImpl(owner, document, currentElement);
        }

        /**
         * The returned emitter appends its indexusability elements directly under this node.
         */
        public CodeEmitter newOptimizerVdm()
        {
            return new OptimizerVDMDImpl(owner, document, currentElement);
        }
    }

    /**
     * Recorder for index comparisons inside an indexcomparisons element created at construction;
     * every method returns the cursor to that element.
     */
    private static class IndexComparisonsDebugImpl implements EntryUpdater
    {
        private final OptimizerDebugTrace owner;
        private Document document;

        /** Current DOM insertion point for all trace items */
        private Element currentElement;

        public IndexComparisonsDebugImpl(OptimizerDebugTrace optmizerDebug, Document document, Element currentElement)
        {
            this.document = document;
            owner = optmizerDebug;
            this.currentElement = currentElement;

            Element newElement = document.createElement("indexcomparisons");
            // Created once per recorder, so all comparisons from one recorder share one
            // indexcomparisons element.
            this.currentElement.appendChild(newElement);
            this.currentElement = newElement;
        }

        /**
         * filtered selects the names: true gives finalfilteredindexes holding finalfilteredindex
         * items, false gives initialfilteredconsideredindexes holding
         * initialfilteredconsideredindex items; the conditions attribute holds the lookup steps,
         * not the condition bitset.
         */
        public void applyEntries(List<IndexPlan> keyLists, boolean filtered)
        {
            String groupElementName = filtered ? "finalfilteredindexes" : "initialfilteredconsideredindexes";
            String individualElementName = filtered ? "finalfilteredindex" : "initialfilteredconsideredindex";
            Element newElement = document.createElement(groupElementName);
            currentElement.appendChild(newElement);
            currentElement = newElement;

            for (IndexPlan keyList: keyLists) {
                newElement = document.createElement(individualElementName);
                currentElement.appendChild(newElement);
                currentElement = newElement;
                currentElement.setAttribute("name", keyList.getMatch().getIndex().getName());
                currentElement.setAttribute("conditions", keyList.getLookupSteps().toString());
                currentElement = (Element)currentElement.getParentNode();
            }
            currentElement = (Element)currentElement.getParentNode();
        }

        /**
         * Records a pairwise comparison and always marks kl2's index as chosen; conditions are
         * BitSet strings, e.g. bits 0 and 2 set print as "{0, 2}".
         */
        public void replaceEntry(IndexPlan kl1, IndexPlan kl2)
        {
            AbstractIndex index2 = kl2.getMatch().getIndex();
            AbstractIndex index1 = kl1.getMatch().getIndex();
            BitSet c1 = kl1.getConditions();
            BitSet c2 = kl2.getConditions();

            Element newElement = document.createElement("indexcomparison");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("chosen", index2.getName());

            newElement = document.createElement("index1");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("name", index1.getName());
            currentElement.setAttribute("priority", Integer.toString(kl1.getMatch().getPriority()));
            currentElement.setAttribute("conditions", c1.toString());
            currentElement = (Element)currentElement.getParentNode();

            newElement = document.createElement("index2");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("name", index2.getName());
            currentElement.setAttribute("priority", Integer.toString(kl2.getMatch().getPriority()));
            currentElement.setAttribute("conditions", c2.toString());
            currentElement = (Element)currentElement.getParentNode();

            currentElement = (Element)currentElement.getParentNode();
        }
    }

    /**
     * Records for each tested index whether it is usable and why not: emitCall opens an
     * indexusability element and the other methods set its excluded attribute.
     */
    private static class OptimizerVDMDImpl implements CodeEmitter
    {
        private final OptimizerDebugTrace owner;
        private Document document;

        /** Current DOM insertion point for all trace items */
        private Element currentElement;

        /** Element that every indexusability element is appended to */
        private final Element parentElement;

        /**
         * parentElement stays fixed while currentElement follows the latest indexusability
         * element, so exclusion reasons attach to the most recently emitted index; before any
         * emitCall they attach to the parent itself.
         */
        public OptimizerVDMDImpl(OptimizerDebugTrace optimizerDebug, Document document, Element currentElement)
        {
            owner = optimizerDebug;
            this.document = document;
            this.currentElement = currentElement;
            this.parentElement = currentElement;
        }

        /**
         * Appends to parentElement rather than the cursor, so successive calls yield siblings; the
         * cursor is left on the new element and not popped.
         */
        public void emitCall(AbstractIndex index, boolean usable, IndexSpec value, QueryCondition step)
        {
            Element newElement = document.createElement("indexusability");
            parentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("indexname", index.getName());
            currentElement.setAttribute("usable", Boolean.toString(usable));
            if (value != null) {
                newElement = document.createElement("value");
                currentElement.appendChild(newElement);
                newElement.setTextContent(value.toString());
            }
            if (step != null) {
                newElement = document.createElement("step");
                currentElement.appendChild(newElement);
                newElement.setTextContent(step.toString());
            }
        }

        /**
         * Each exclusion method overwrites the same excluded attribute, so only the last reason
         * set on an element survives.
         */
        public void popScope()
        {
            currentElement.setAttribute("excluded", "cannot use index with FTI_GET_ALL_TEXT on text() condition.");
        }

        /**
         * Example: 0 gives "cannot use index with FTI_INCLUDE_ATTRIBUTES"; any other value,
         * negatives included, gives "without".
         */
        public void emitLabel(int ftiIncludeAttributesNeeded)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("cannot use index ");
            if (ftiIncludeAttributesNeeded == 0) {
                sb.append("with");
            } else {
                sb.append("without");
            }
            sb.append(" FTI_INCLUDE_ATTRIBUTES");
            currentElement.setAttribute("excluded", sb.toString());
        }

        /**
         * Both type names come from lookups on AtomicValue and AbstractIndex and are placed into
         * one sentence.
         */
        public void emitShort(short valueType, int indexValueType)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("type of lookup value (").append(AtomicValue.getTypeName(valueType))
                .append(") doesn't match type of index (").append(AbstractIndex.typeName(indexValueType)).append(")");
            currentElement.setAttribute("excluded", sb.toString());
        }

        public void pushScope()
        {
            currentElement.setAttribute("excluded", "can only use starts-with with string indexes");
        }

        /**
         * Writes nothing.
         */
        public void emit()
        {}
    }
}
