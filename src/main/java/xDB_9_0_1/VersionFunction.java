package xDB_9_0_1;

import com.minetra.versioning.interfaces.MinetraVersionIf;

/**
 * xdb:version($documents, $version): for each versioned document of the first argument that
 * has a version with the given label or id, the document as it was in that version.
 */
public class VersionFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        return new VersionLookupFunction(context, args[0], args[1], info) {
            @Override
            public Item nextItem() {
                MinetraVersionIf version = findVersion();
                return version == null ? null : (Item) version.getAsLibraryChild();
            }
        };
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    public SequenceType getSignature() {
        return SequenceType.ofNodeType((short) 9, (short) 1);
    }

    public boolean isUpdating() {
        return false;
    }
}
