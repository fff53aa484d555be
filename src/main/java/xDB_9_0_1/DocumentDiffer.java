/*
 * Computes the differences between pairs of stored node trees and reports them to an
 * XUpdateDiffHandler, whose result is returned. diffNodeMap takes source-to-target root pairs. For
 * each pair, diffNode walks both trees, matching children through a longest-common-subsequence
 * search that uses NodeDigest as its comparator, and collects unmatched source and target nodes.
 * diffNodes then turns those lists into delete and insert calls on the handler. diffDocument is
 * the single-pair case: the stored old document against a new one.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class DocumentDiffer {
    private final StoredDocument oldDocument;
    /**
     * One comparator, used both for direct root equality and inside the LCS search, shared by
     * every diff this object runs.
     */
    private final NodeDigest nodeMatcher = new NodeDigest();

    public DocumentDiffer(StoredDocument oldDocument) {
        this.oldDocument = oldDocument;
    }

    private void diffNodes(XUpdateDiffHandler diffHandler, Map<? extends StoredNode, ? extends StoredNode> nodes) {
        ArrayList<StoredNode> unmatchedSourceNodes = new ArrayList<StoredNode>();
        ArrayList<StoredNode> unmatchedTargetNodes = new ArrayList<StoredNode>();

        for (Map.Entry<? extends StoredNode, ? extends StoredNode> entry : nodes.entrySet()) {
            StoredNode sourceNode = entry.getKey();
            StoredNode targetNode = entry.getValue();
            // The lists are reused from one pair to the next, so they are emptied before each pair
            // is diffed.
            unmatchedSourceNodes.clear();
            unmatchedTargetNodes.clear();

            diffNode(sourceNode, targetNode, unmatchedSourceNodes, unmatchedTargetNodes);
            // The source root's previous sibling and parent are read before the deletes below and
            // passed to every insert of this pair.
            StoredNode sourcePrev = sourceNode.previousSibling();
            StoredNode sourceParent = sourceNode.parent();

            // Deletes are issued in reverse of collection order, so the nodes found last go first.
            for (int i = unmatchedSourceNodes.size() - 1; i >= 0; i--) {
                diffHandler.deleteNode(unmatchedSourceNodes.get(i));
            }

            for (int i = 0; i < unmatchedTargetNodes.size(); i++) {
                // Inserts keep collection order, and each one gets the source root, its previous
                // sibling, its parent and the target root.
                diffHandler.insertNode(unmatchedTargetNodes.get(i), sourceNode, sourcePrev, sourceParent, targetNode);
            }
        }
    }

    public DiffResult diffDocument(StoredDocument newDocument) {
        Map<? extends StoredNode, ? extends StoredNode> nodes = Collections.singletonMap(oldDocument, newDocument);
        return diffNodeMap(nodes);
    }

    public DiffResult diffNodeMap(Map<? extends StoredNode, ? extends StoredNode> nodes) {
        XUpdateDiffHandler xupdateDiffHandler = new XUpdateDiffHandler(oldDocument);
        diffNodes(xupdateDiffHandler, nodes);
        return xupdateDiffHandler.getResult();
    }

    private void diffNode(StoredNode sourceNode, StoredNode targetNode, ArrayList<StoredNode> unmatchedSourceNodes, ArrayList<StoredNode> unmatchedTargetNodes) {
        // Roots that differ are recorded whole as one unmatched source and one unmatched target,
        // with no descent into children.
        if (!nodeMatcher.isEqual(sourceNode, targetNode)) {
            unmatchedSourceNodes.add(sourceNode);
            unmatchedTargetNodes.add(targetNode);
            return;
        }

        ArrayList<StoredNode> sourceLCSList = new ArrayList<StoredNode>();
        ArrayList<StoredNode> targetLCSList = new ArrayList<StoredNode>();
        ArrayList<StoredNode> sourceList = collectSiblings(sourceNode);
        ArrayList<StoredNode> targetList = collectSiblings(targetNode);

        // A document node gets an unbounded LCS search; any other node passes 10 as the limit. If
        // findLcs returns false, the pair is recorded whole.
        int lcsLimit = sourceNode.getNodeType() == StoredNode.DOCUMENT_NODE ? Integer.MAX_VALUE : 10;
        if (LcsDiff.findLcs(sourceList, targetList, sourceLCSList, targetLCSList, nodeMatcher, lcsLimit)) {
            StoredNode sourceNodeIterator = sourceNode.firstChild();
            StoredNode targetNodeIterator = targetNode.firstChild();

            while (sourceNodeIterator != null || targetNodeIterator != null) {
                // contains(null) is false, so a side that has run out counts as not in its LCS.
                // Both in the LCS recurses into the pair, exactly one in records that child as
                // unmatched and advances only its side, and neither in advances both without
                // recording.
                boolean sourceNodeChange = sourceLCSList.contains(sourceNodeIterator);
                boolean targetNodeChange = targetLCSList.contains(targetNodeIterator);

                if(!sourceNodeChange && !targetNodeChange) {
                    sourceNodeIterator = sourceNodeIterator.nextSibling();
                    targetNodeIterator = targetNodeIterator.nextSibling();
                }
                else if(!sourceNodeChange && targetNodeChange) {
                    unmatchedTargetNodes.add(targetNodeIterator);
                    targetNodeIterator = targetNodeIterator.nextSibling();
                }
                else if(sourceNodeChange && !targetNodeChange) {
                    unmatchedSourceNodes.add(sourceNodeIterator);
                    sourceNodeIterator = sourceNodeIterator.nextSibling();
                }
                else {
                    diffNode(sourceNodeIterator,targetNodeIterator,unmatchedSourceNodes,unmatchedTargetNodes);
                    sourceNodeIterator = sourceNodeIterator.nextSibling();
                    targetNodeIterator = targetNodeIterator.nextSibling();
                }
            }
        } else {
            unmatchedSourceNodes.add(sourceNode);
            unmatchedTargetNodes.add(targetNode);
        }
    }

    /**
     * Direct children in document order; these are the sequences the LCS search compares.
     */
    private ArrayList<StoredNode> collectSiblings(StoredNode node) {
        ArrayList<StoredNode> list = new ArrayList<StoredNode>();
        for (StoredNode pointer = node.firstChild(); pointer != null; pointer = pointer.nextSibling()) {
            list.add(pointer);
        }
        return list;
    }
}
