/*
 * Looks up a version of library documents from two XQuery arguments. The constructor evaluates
 * both expressions at once and reads one item from the version expression as the version string.
 * findVersion then pulls items from the data sequence until one yields a version. Because
 * findVersion consumes dataIterator, a later call resumes after the last item it read.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

public abstract class VersionLookupFunction extends ResultSequence
{
    private AbstractFunction dataExpr;
    private AbstractFunction versionExpr;

    private ResultSequence dataIterator;
    private ResultSequence versionIterator;

    private String versionId;
    public final XQueryStackTraceElementImpl info;

    public VersionLookupFunction(final XQueryContext context, final AbstractFunction dataExpr,
            final AbstractFunction versionExpr, final XQueryStackTraceElementImpl info)
    {
        super(info, context);
        this.dataExpr = dataExpr;
        this.versionExpr = versionExpr;
        this.info = info;

        dataIterator = this.dataExpr.evaluate(context, true);
        versionIterator = this.versionExpr.evaluate(context, true);
        Item versionValue = versionIterator.computeItem();
        // An empty version sequence raises XPTY0004.
        if (versionValue == null)
        {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "no version id in minetra:version call");
        }
        else
        {
            versionId = versionValue.asString();
        }

    }

    public MinetraVersionIf findVersion()
    {
        while (true)
        {
            final Item value = dataIterator.nextItem();
            if (value == null)
            {
                // Data exhausted without a match gives null.
                return null;
            }

            // Only nodes that are library children with a version are searched; other items are
            // skipped.
            if (value.isNode() && value.getNode() instanceof MinetraLibraryChildIf)
            {
                MinetraLibraryChildIf doc = (MinetraLibraryChildIf) value.getNode();
                if (doc.getMinetraVersion() != null)
                {
                    MinetraVersionSpaceIf versionSpace = doc.getMinetraVersion().getVersionSpace();
                    // The label lookup comes first; the same string is tried as an id only when no
                    // label matches.
                    MinetraVersionIf foundVersion = versionSpace.getVersionByLabel(versionId);
                    if (foundVersion == null)
                    {
                        foundVersion = versionSpace.getVersionById(versionId);
                    }
                    if (foundVersion != null)
                    {
                        return foundVersion;
                    }
                }
            }
        }
    }

    public ResultSequence getDataIterator()
    {
        return dataIterator;
    }
}
