/*
 * Updating XQuery function that takes a URI and a document node. Evaluation only queues an
 * InsertDocumentModification against the context's namespace-resolver library and returns an empty
 * sequence. When pending updates are applied, the modification resolves the parent library from
 * the path, imports the document named after the last path segment, and either replaces an
 * existing child with that name or appends it.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

public class PutDocumentFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ATOMIC_ONE, SequenceType.ofNodeType((short) 9, (short) 0) };

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        // The first argument becomes the path string; the second is cast to StoredDocument, so any
        // other node raises ClassCastException.
        String uri = args[0].computeItem().asString();
        Item content = args[1].computeItem();
        StoredDocument docContent = (StoredDocument) content.getNode();
        Library from = context.getNamespaceResolver();
        context.addModification(new InsertDocumentModification(info, from, uri, docContent), info);
        // Nothing is stored yet; the insert happens only when the queued modification is applied.
        return new EmptyNodeIterator(info);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    static class InsertDocumentModification extends Modification {
        /**
         * Not final because apply replaces it with the library resolved from the directory part of
         * the path.
         */
        private Library parentNode;
        private final String path;
        private final StoredDocument document;
        private final XQueryStackTraceElementImpl info;

        public InsertDocumentModification(XQueryStackTraceElementImpl info, Library parent, String path, StoredDocument doc) {
            this.info = info;
            parentNode = parent;
            this.path = path;
            document = doc;
        }

        @Override
        public Collection<? extends StoredNode> getNodes() {
            // Reports whichever library parentNode holds at the time, which apply may have
            // replaced.
            return Collections.singleton(parentNode);
        }

        @Override
        public void apply(PendingUpdates.ModificationState modState) {
            // When addPath returns true the path counts as already put in this update set, and
            // XUDY0031 is raised before anything changes.
            if (modState.addPath(path)) {
                throw new MinetraXQueryErrorException(info, "XUDY0031", "Duplicate put of document at " + path);
            }
            // Example: "a/b/doc.xml" resolves library "a/b" from parentNode (passing true) and
            // names the document "doc.xml"; "doc.xml" keeps parentNode and the whole path as its
            // name.
            int slashIndex = path.lastIndexOf("/");
            String filename;
            if (slashIndex != -1) {
                parentNode = CreateLibraryFunction.resolveLibrary(parentNode, path.substring(0, slashIndex), true, info);
                filename = path.substring(slashIndex + 1);
            } else {
                filename = path;
            }
            // The existing child is looked up by the bare filename in the resolved library.
            LibraryNode oldChild = parentNode.get(filename);
            // A deep import is renamed and then stored, so the argument document itself is never
            // attached.
            StoredDocument importedDocument = (StoredDocument) parentNode.importNode(document, true);
            importedDocument.setName(filename);
            // An existing child with the same name is replaced in place; otherwise the import is
            // appended.
            if (oldChild != null) {
                parentNode.replaceChildNode((Node) importedDocument, (Node) oldChild);
            } else {
                parentNode.appendChildNode(importedDocument);
            }
        }

        @Override
        public int getOrder() {
            return 5;
        }
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
