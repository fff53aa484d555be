/*
 * Applies a batch of XQuery update modifications in three phases: sort the batch, check every
 * modification against one shared ModificationState before any is applied, then apply them in
 * order. When an allowed-document set is given, every node a modification touches must belong to
 * it. After applying, the shared state is checked for duplicate attribute insertions and for
 * documents left with more than one element child. In lax and strict revalidation modes, touched
 * documents that have an owner library and need revalidation are collected and validated at the
 * end, and the first failure raises XQDY0027.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static helpers; the private constructor stops instances from being created.
 */
public abstract class PendingUpdates {
    private PendingUpdates() {
    }
    
    /**
     * Apply a list of modifications, checking for compatibility issues and
     * optionally performing revalidation on the relevant document(s).
     */
    public static void validate(
            XQueryStackTraceElementImpl info,
            List<Modification> modifications,
            MinetraXQueryCompilerIf.RevalidationMode revalidate,
            Set<?> allowedDocs)
    {
        // Sort the modification list.
        Collections.sort(modifications);
        
        // Check all modifications for conflicts before any is applied.
        ModificationState modState = new ModificationState();
        for(Modification mod : modifications) {
            mod.check(modState);
        }

        // Apply all modifications.
        
        switch(revalidate)
        {
            case REVALIDATE_LAX:
            case REVALIDATE_STRICT:
            {
                // A set, so a document touched by several modifications is revalidated only once.
                HashSet<StoredDocument> docs = new HashSet<StoredDocument>();
                for(Modification mod : modifications) {
                    mod.apply(modState);
                    for(StoredNode node : mod.getNodes()) {
                        // Checked right after each modification is applied; an exception here
                        // stops the loop with the earlier modifications already applied.
                        checkAllowed(info, node, allowedDocs);
                        StoredDocument doc = node.getDocument();
                        // Nodes without a document are skipped, as are documents without an owner
                        // library or that do not report needing revalidation.
                        if(doc != null && doc.getOwnerLibrary() != null && doc.needsRevalidation()) {
                            docs.add(doc);
                        }
                    }
                }
                
                // Duplicate checks run before revalidation, so their XUDY0021 error comes ahead of
                // any validation error.
                checkDuplicates(info, modState);
                
                // Re-validate all collected documents.
                for(StoredDocument doc : docs) {
                    // The second argument is true only in strict mode; a non-null message means
                    // validation failed.
                    String errorMessage = DocumentRevalidator.validate(doc, revalidate == MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_STRICT);
                    if(errorMessage != null) {
                        throw new MinetraXQueryErrorException(
                                info,
                                "XQDY0027",
                                "Revalidation of the document " + doc.getFullPath() + " after modification failed: " + errorMessage);
                    }
                }
                break;
            }

            // Same apply and allowed-document loop as above, without collecting documents or
            // revalidating.
            case REVALIDATE_SKIP: {
                for(Modification mod : modifications) {
                    mod.apply(modState);
                    for(StoredNode newContext : mod.getNodes()) {
                        checkAllowed(info, newContext, allowedDocs);
                    }
                }
                checkDuplicates(info, modState);
                break;
            }
        }
    }

    /**
     * nodesOfType creates an empty set on demand, so a set that was never filled passes both
     * checks.
     */
    private static void checkDuplicates(XQueryStackTraceElementImpl info, ModificationState modState) {
        // any entry in set 3 is a duplicate attribute insertion
        if (!modState.nodesOfType(3).isEmpty())
        {
            throw new MinetraXQueryErrorException(info, "XUDY0021", "Invalid update operations, duplicate attribute insertion");
        }

        // set 4 holds the documents that may have only one document element
        for (StoredNode node : modState.nodesOfType(4))
        {
            // Tracks whether an element child was already seen, and the second one throws; for
            // example, children comment, element, text, element fail at the fourth child.
            boolean hadRootNode = false;
            // Every node in set 4 is a document node; its children are read through the DOM.
            for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
            {
                // element node
                if (child.getNodeType() == 1)
                {
                    if (hadRootNode)
                    {
                        throw new MinetraXQueryErrorException(info, "XUDY0021",
                                "Update operation resulted in document with more than one document element");
                    }
                    hadRootNode = true;
                }
            }
        }
    }

    /**
     * A null allowedDocs turns the check off; otherwise the node's document must be in the set.
     */
    private static void checkAllowed(
            XQueryStackTraceElementImpl info,
            StoredNode node,
            Set<?> allowedDocs)
    {
        if( allowedDocs != null ) {
            if(!allowedDocs.contains(node.getDocument())) {
                throw new MinetraXQueryErrorException(
                        info,
                        "XUDY0014",
                        "In a transform expression, it is a dynamic error if the modify clause modifies any " +
                        "node that was not created by the copy clause.");
            }
        }
    }
    

    /**
     * Per-batch bookkeeping shared by the check and apply phases: five node sets indexed by type,
     * each created on first use, plus a path set that is also created on first use.
     */
    static class ModificationState {
        
        public ModificationState() {}
        
        private final HashSet<StoredNode>[] nodeSets = new HashSet[5];
        private HashSet<String> paths;

        /**
         * Returns true when the node was already in that set, the inverse of HashSet.add;
         * removeNode instead returns true when something was removed.
         */
        public boolean addNode(int type, StoredNode node)
        {
            return !nodesOfType(type).add(node);
        }

        public boolean removeNode(int type, StoredNode node)
        {
            return nodesOfType(type).remove(node);
        }
        
        /**
         * type must be between 0 and 4, or the array access throws ArrayIndexOutOfBoundsException.
         */
        private HashSet<StoredNode> nodesOfType(int type) {
            if (nodeSets[type] == null)
            {
                nodeSets[type] = new HashSet<StoredNode>();
            }
            return nodeSets[type];
        }

        /**
         * Like addNode, returns true when the path had already been added.
         */
        public boolean addPath(String path)
        {
            if (paths == null)
            {
                paths = new HashSet<String>();
            }
            return !paths.add(path);
        }
    }
}
