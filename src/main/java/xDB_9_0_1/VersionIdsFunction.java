/*
 * Lists version information of versioned documents as a lazy sequence of strings. The result
 * evaluates the source argument once. If a second argument is given, its first item is read as an
 * id whose form selects the mode. nextItem drains the strings gathered for one document, and when
 * they run out fillPending advances through the source until a versioned document yields at least
 * one string.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class VersionIdsFunction implements FunctionDefinition {

  public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {

    return new MinetraVersionIdsResult(info, context, args);
  }

  public boolean acceptsArgCount(int argc) {
    return argc == 1 || argc == 2;
  }

  private static class MinetraVersionIdsResult extends ResultSequence {

    private AbstractFunction sourceArg;

    private AbstractFunction versionArg;

    private ResultSequence sourceResult;

    private ResultSequence versionResult;

    private String versionId;

    private short mode = -1;

    private Iterator<String> pendingIds;

    public MinetraVersionIdsResult(XQueryStackTraceElementImpl info, XQueryContext context, AbstractFunction[] args) {
      super(info, context);
      sourceArg = args[0];
      if (args.length == 2) {
        versionArg = args[1];
      }
      // The source is evaluated once here and then consumed item by item in fillPending.
      sourceResult = sourceArg.evaluate(context, true);

      // default: all version ids
      mode = 0;

      // init version and version list
      if (versionArg != null) {
        versionResult = versionArg.evaluate(context, true);
        // Only the first item of the version argument is read; an empty sequence or a value
        // without a string form raises XPTY0004.
        Item versionValue = versionResult.computeItem();
        if (versionValue == null)
          throw new MinetraXQueryErrorException(info, "XPTY0004", "no version id in minetra:version call");

        versionId = versionValue.asString();
        if (versionId == null)
          throw new MinetraXQueryErrorException(info, "XPTY0004", "incorrect version id in minetra:version call");

        mode = parseMode();
      }
    }

    /**
     * Mode -1 indicates not yet determined. Mode 0 lists all version ids. Mode 1 lists the branch ids. Mode 2 lists the
     * version ids of the given branch. Mode 3 lists the labels of the given version.
     * 
     * @return the parsed mode.
     */
    private short parseMode() {
      short act;
      // The literal 1 is tested before counting parts, since as one part it would otherwise give
      // mode 2. Otherwise the parity of dot-separated parts decides: 1.2.1 has three parts and
      // gives mode 2, and 1.2 has two and gives mode 3.
      if (versionId.equals("1")) {
        act = 1;
      }
      else {
        StringTokenizer tokens = new StringTokenizer(versionId, ".");
        if ((tokens.countTokens() & 1) == 1) // uneven tokens?
        {
          act = 2;
        }
        else {
          act = 3;
        }
      }
      return act;
    }

    @Override
    public Item nextItem() {
      if (pendingIds != null && pendingIds.hasNext()) {
        return new StringAtomicValue(pendingIds.next());
      }
      // The recursion is one level deep: fillPending returns true only with a non-empty iterator,
      // so the next call returns from the first branch.
      if (fillPending()) { // recursion but always terminates at the same point
        return nextItem();
      }
      return null;
    }

    /**
     * Fill the pending String id going forward over the source nodes.
     * 
     * @return true if something could be filled. If the pending array list contains nodes there is something to fill.
     */
    private boolean fillPending() {
      while (true) {
        // Returns false only when the source runs out. Non-nodes, other node kinds, unversioned
        // documents and documents that yield nothing are passed over.
        Item value = sourceResult.nextItem();
        if (value == null) {
          return false;
        }
        else if (value.isNode() && value.getNode() instanceof MinetraLibraryChildIf) {
          MinetraLibraryChildIf doc = (MinetraLibraryChildIf) value.getNode();
          if (doc.getMinetraVersion() == null) {
            // non versioned document, ignore
          }
          else {
            MinetraVersionSpaceIf versionSpace = doc.getMinetraVersion().getVersionSpace();
            ArrayList<String> nextResults = new ArrayList<String>();
            // Reads the labels of the one version with the given id; an unknown id gives no labels
            // for this document.
            if (mode == 3) {
              MinetraVersionIf version = versionSpace.getVersionById(versionId);
              if (version != null) {
                Iterator<String> labels = version.getLabels();
                while (labels.hasNext())
                  nextResults.add(labels.next());
              }
            }
            else {
              // Walks every branch: mode 0 merges all their versions, mode 1 takes each branch id,
              // and mode 2 takes versions only from the branch whose id equals the given one.
              for (Iterator<? extends MinetraBranchIf> branches = versionSpace.getBranches(); branches.hasNext();) {
                MinetraBranchIf branch = branches.next();
                switch (mode) {
                  case 0:
                    addVersionIds(nextResults, branch);
                    break;
                  case 1:
                    nextResults.add(branch.getId());
                    break;
                  case 2:
                    if (branch.getId().equals(versionId)) {
                      addVersionIds(nextResults, branch);
                    }
                    break;
                  default:
                    break;
                }
              }
            }
            // Each document gets a fresh list, so an id shared by two documents is returned once
            // for each of them.
            if (nextResults.size() > 0) { // set pending
              pendingIds = nextResults.iterator();
              return true;
            }
          }
        }
      }
    }

    private void addVersionIds(ArrayList<String> ids, MinetraBranchIf branch) {
      for (Iterator<? extends MinetraVersionIf> versions = branch.getVersions(); versions.hasNext();) {
        String id = versions.next().getId();
        // Keeps a version id that appears on several branches from being listed twice for the same
        // document.
        if (!ids.contains(id)) {
          ids.add(id);
        }
      }
    }

    @Override
    public int getSizeHint() {
      // we don't know unless we read them
      return 0;
    }
  }

  public SequenceType getSignature() {
    return SequenceType.ofSchemaTypeCardinality((short) 318, (short) 1);
  }

  public boolean isUpdating() {
    return false;
  }
}
