/*
 * Evaluates a path step by running the step node set once for each node of the context set. The
 * step receives each context node as its context node and the context set's current index as its
 * position. getNodeForBoolean and getLastNode together form a cursor that yields the step's
 * results context node by context node, counting them in cachedIndex. The ordered flag, computed
 * once in the constructor, decides whether getSize counts the raw results or counts through a
 * UniqueNodeSet.
 */
package xDB_9_0_1;

/**
 * A path step (path expressions separated by '/')
 * 
 */
public class PathStepNode extends AbstractNodeSet {
    /**
     * Every call to this class's traversal methods moves this set's cursor, and its current index
     * is passed to the step as the position.
     */
    private AbstractNodeSet contextSet;
    private AbstractNodeSet step;

    public PathStepNode(AbstractNodeSet contextSet, AbstractNodeSet stepNode) throws QueryException {
        this.contextSet = contextSet;
        step = stepNode;
        boolean justChildren = false;
        // ordered becomes true only when an ordered context set is combined with a step that
        // selects children or attributes of its context node: either a StepNodeSet reporting
        // selectsChildrenOnly, or one of the listed classes. Any other step leaves it false.
        if (stepNode instanceof StepNodeSet) {
            StepNodeSet pathStep = (StepNodeSet) stepNode;
            justChildren = pathStep.selectsChildrenOnly();
        } else if (stepNode instanceof ChildNameStep //
                || stepNode instanceof ChildAxisStep //
                || stepNode instanceof ChildNodeSet //
                || stepNode instanceof ChildProcessingInstructionStep //
                || stepNode instanceof ChildFilterStep //
                || stepNode instanceof ChildSelectionStep //
                || stepNode instanceof AttributeNodeIterator //
                || stepNode instanceof AttributeInNamespaceIterator //
                || stepNode instanceof AttributeIterator //
                || stepNode instanceof ChildIteratorStep //
                || stepNode instanceof AttributeAxis //
                || stepNode instanceof AttributeNodeSet) {
            justChildren = true;
        }

        ordered = contextSet.isOrdered() && justChildren;
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        // Visits every context node and keeps a candidate chosen by
        // NodeComparator.compareDocumentOrder, leaving cachedNode and cachedIndex unchanged.
        XmlNode oldNode = null;
        contextSet.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XmlNode currentFilterNode = contextSet.getNodeForBoolean();

        while (currentFilterNode != null) {
            // The step gets the context's current index as its position and contextSet as its
            // context set, so positions in the step are relative to the outer context.
            step.setContext(context, currentFilterNode, contextSet.getIndex(), contextSet, rootNode);
            XmlNode cNode = step.getFirstNode();
            if (NodeComparator.compareDocumentOrder(oldNode, cNode) == 1) {
                oldNode = cNode;
            }
            currentFilterNode = contextSet.getLastNode();
        }

        return oldNode;
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        /**
         * for each node in context call the next step node on it.
         */
        cachedIndex = 0;
        contextSet.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XmlNode currentFilterNode = contextSet.getNodeForBoolean();

        while (currentFilterNode != null) {
            // The first context node whose step yields a node ends the search with cachedIndex at
            // 1; if no context node yields one, the result is null.
            step.setContext(context, currentFilterNode, contextSet.getIndex(), contextSet, rootNode);
            cachedNode = step.getNodeForBoolean();
            if (cachedNode != null) {
                cachedIndex++;
                return cachedNode;
            }
            currentFilterNode = contextSet.getLastNode();
        }

        cachedNode = null;
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        // First drain the step on the current context node, then advance contextSet and restart the
        // step on each following context node.
        cachedNode = step.getLastNode();
        if (cachedNode != null) {
            cachedIndex++;
            return cachedNode;
        }
        XmlNode currentFilterNode = contextSet.getLastNode();
        while (currentFilterNode != null) {
            step.setContext(context, currentFilterNode, contextSet.getIndex(), contextSet, rootNode);
            cachedNode = step.getNodeForBoolean();
            if (cachedNode != null) {
                cachedIndex++;
                return cachedNode;
            }
            currentFilterNode = contextSet.getLastNode();
        }
        // Both the step and the context set are exhausted at this point.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        if (size != -1) {
            return size;
        }
        size = 0;

        // Counting on a copy leaves this set's cursor and contextSet's position untouched.
        PathStepNode mCopy = (PathStepNode) copyNodeSet();
        mCopy.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);

        // When ordered is false, the count goes through a UniqueNodeSet over the copy; when it is
        // true, every node the copy yields is counted in turn.
        if (!ordered) {
            UniqueNodeSet orderedUniqueNodeSet = new UniqueNodeSet(mCopy);
            orderedUniqueNodeSet.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            size = orderedUniqueNodeSet.getSize();
        } else {
            XmlNode cNode = mCopy.getNodeForBoolean();
            while (cNode != null) {
                size++;
                cNode = mCopy.getLastNode();
            }
        }

        return size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // Both children are copied and the constructor recomputes ordered; the copy has no context
        // until setContext is called.
        return new PathStepNode(contextSet.copyNodeSet(), step.copyNodeSet());
    }
}
