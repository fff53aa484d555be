/*
 * Implements an updating function that removes a library named by a URI. evaluate resolves the
 * library from the context's namespace resolver, queues a modification on the context and returns
 * an empty result. The library is only detached from its owner later, when pending updates apply
 * that modification.
 */
package xDB_9_0_1;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

public class RemoveLibraryFunction extends TypedFunction {

    private SequenceType[] argumentTypes = new SequenceType[]{SequenceType.ATOMIC_ONE};

    /**
     * Remove a library. Arguments are:
     * <ol>
     * <li>uri (atomic)</li>
     * </ol>
     * The removal is done when updates are applied.
     */
    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl staticInfo, XQueryContext context, boolean moduleIsSchemaAware, ResultSequence[] arguments) {
        Library from = context.getNamespaceResolver();

        // Only the first item of the single argument is read as the URI.
        String uri = arguments[0].nextItem().asString();

        Library lib = CreateLibraryFunction.resolveLibrary(from, uri, false, staticInfo);
        context.addModification(new RemoveLibraryModification(lib), staticInfo);
        return new EmptyNodeIterator(staticInfo);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argumentCount) {
        return argumentTypes;
    }

    /**
     * Reported as updating because evaluate does not remove anything itself; it only queues a
     * change on the context.
     */
    @Override
    public boolean isUpdating() {
        return true;
    }

    public boolean acceptsArgCount(int count) {
        return (count==1);
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    private static class RemoveLibraryModification extends Modification {

        private final Library target;

        public RemoveLibraryModification(Library target) {
            this.target = target;
        }

        @Override
        public Collection<? extends StoredNode> getNodes() {
            // The modification reports only the target library as the node it touches.
            return Collections.singleton(target);
        }

        @Override
        public void apply(PendingUpdates.ModificationState modState) {
            final Library parentDir = target.getOwnerLibrary();
            // If the target has no owning library, apply leaves it in place and does nothing.
            if (parentDir != null) {
                parentDir.removeNode((Node) target);
            }
        }

        @Override
        public int getOrder() {
            return 5;
        }
    }

}
