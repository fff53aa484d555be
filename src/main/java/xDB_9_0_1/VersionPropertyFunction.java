/*
 * Implements a three-argument XQuery function that yields one property of a version for each
 * versioned document of the first argument, as strings. The property name is read and checked
 * once, when the result is created. Versions are then fetched lazily through findVersion as
 * nextItem is called. For "labels", the labels of one version are drained across calls before the
 * next version is looked up.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.util.Iterator;

/**
 * xdb:version-property($documents, $version, $property): a property of the version with the
 * given label or id of each versioned document of the first argument: "id" gives the version
 * id, "labels" the labels of the version, one string each.
 */
public class VersionPropertyFunction implements FunctionDefinition {
    public ResultSequence createResult(final XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
            AbstractFunction[] args) {
        // Only the first item of the property argument is used; an empty argument raises XPTY0004.
        Item nameItem = args[2].evaluate(context, true).computeItem();
        if (nameItem == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "no property name in version-property call");
        }
        final String property = nameItem.asString();
        // Any name other than these two fails before any document is read.
        if (!property.equals("id") && !property.equals("labels")) {
            throw new MinetraXQueryErrorException(info, "FORG0001", "Unknown version property: " + property);
        }
        return new VersionLookupFunction(context, args[0], args[1], info) {
            private Iterator<String> labels;

            @Override
            public Item nextItem() {
                // A version without labels gives an empty iterator, so the loop moves on to the
                // next version without yielding anything for it.
                while (true) {
                    if (labels != null && labels.hasNext()) {
                        return new StringAtomicValue(labels.next());
                    }
                    MinetraVersionIf version = findVersion();
                    if (version == null) {
                        return null;
                    }
                    if (property.equals("id")) {
                        return new StringAtomicValue(version.getId());
                    }
                    labels = version.getLabels();
                }
            }
        };
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 3;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 318, (short) 1);
    }

    public boolean isUpdating() {
        return false;
    }
}
