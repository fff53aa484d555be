/*
 * Implements the mv command. It resolves the target path against the current library of the first
 * item's session. It then moves several items into an existing library, renames or moves a single
 * item, or lets a single item replace an existing non-library item. Node type 201 marks libraries
 * here.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

public class MoveCommand extends AbstractCommand {
    public MoveCommand() {
        super("move a file or folder", true, false);
    }

    @Override
    public void addStandardOptions() {
        super.addStandardOptions();
        addArgument("target", "target library");
    }

    @Override
    public String getCommandName() {
        return "mv";
    }

    @Override
    public void execute(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        String targetPath = context.getRequiredValue("target");
        // With no items there is nothing to do.
        if (targets.hasNext()) {
            MinetraLibraryChildIf first = targets.next();
            MinetraSessionIf session = first.getSession();
            MinetraLibraryIf contextLibrary = context.getCurrentLibrary(session);
            MinetraLibraryChildIf target = contextLibrary.getByPath(targetPath);
            // With more than one item the target must be an existing library; the first item,
            // already taken from the iterator, is moved on its own before the rest.
            if (targets.hasNext()) {
                MinetraLibraryIf targetLib = targetLibraryOf(targetPath, target);
                moveInto(targetLib, first);
                for (MinetraLibraryChildIf child : targets) {
                    moveInto(targetLib, child);
                }
            } else if (target == null) {
                // A missing target gives the item a new name. Example: for docs/b.xml, the parent
                // docs must be a library, and the item is renamed b.xml and moved there. A path
                // without '/' only renames the item where it is.
                int slashIndex = targetPath.lastIndexOf('/');
                if (slashIndex == -1) {
                    first.setName(targetPath);
                } else {
                    String parentPath = targetPath.substring(0, slashIndex);
                    String name = targetPath.substring(slashIndex + 1);
                    target = contextLibrary.getByPath(parentPath);
                    MinetraLibraryIf targetLib = targetLibraryOf(parentPath, target);
                    // The rename comes before moveInto, so the name lookup there and any
                    // replacement use the new name.
                    first.setName(name);
                    moveInto(targetLib, first);
                }
            } else if (target.getNodeType() == 201) {
                first = ((MinetraLibraryIf) target).adoptNode(first);
                target.appendChild(first);
            } else {
                // The target is an existing non-library item, so the moved item takes its name and
                // replaces it in the target's owner library.
                MinetraLibraryIf targetLib = target.getOwnerLibrary();
                first = targetLib.adoptNode(first);
                first.setName(target.getName());
                targetLib.replaceChild(first, target);
            }
        }
    }

    private MinetraLibraryIf targetLibraryOf(String targetPath, MinetraLibraryChildIf target) {
        // Error 902 reports a path that resolves to nothing; error 100 reports an item that is not
        // a library.
        if (target == null) {
            throw new MinetraException(902, targetPath);
        }
        if (target.getNodeType() != 201) {
            throw new MinetraException(100, target.getFullPath() + " is not a library");
        }
        return (MinetraLibraryIf) target;
    }

    private void moveInto(MinetraLibraryIf targetLib, MinetraLibraryChildIf child) {
        // An item that already stands there under its name stays where it is.
        MinetraLibraryChildIf existing = targetLib.get(child.getName());
        if (existing == null) {
            targetLib.appendChild(targetLib.adoptNode(child));
        } else if (!existing.isSameNode(child)) {
            targetLib.replaceChild(targetLib.adoptNode(child), existing);
        }
    }
}
