/*
 * Implements the rm command, which removes each target node from its owning library and logs each
 * removal in verbose output. Without the recursive flag, nodes of type 201 are reported as
 * directories and left in place.
 */
package xDB_9_0_1;

import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Iterator;

public class RemoveCommand extends AbstractCommand {

    public RemoveCommand() {
        super("delete files/directories", true, false);
    }

    @Override
    public void addStandardOptions() {
        super.addStandardOptions();
        addFlag('r', "recursive", "recursively delete directories and files");
    }

    @Override
    public String getCommandName() {
        return "rm";
    }

    @Override
    public void execute(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception {
        boolean recursive = context.getBoolean("recursive");
        // All targets are collected into a list from the iterator before the first removeChild
        // call.
        ArrayList<MinetraLibraryChildIf> toBeRemoved = Lists.newArrayList((Iterator<MinetraLibraryChildIf>) targets);
        for (MinetraLibraryChildIf target : toBeRemoved) {
            String fullPath = target.getFullPath();
            // Without the flag, a type-201 node is only logged and skipped. With the flag, it is
            // removed through the same removeChild call as any other node.
            if (!recursive && target.getNodeType() == 201) {
                context.log(fullPath + " is a directory");
                continue;
            }
            MinetraLibraryIf parentNode = target.getOwnerLibrary();
            parentNode.removeChild(target);
            context.verbose("removed " + fullPath);
        }
    }

}
