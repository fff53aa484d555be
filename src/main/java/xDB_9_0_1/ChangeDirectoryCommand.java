/*
 * Implements the command-line cd command. It resolves the required path argument against the
 * session's current library and, when the path names a library, makes that library the working
 * path and the prompt.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.tools.Cmd;

/**
 * Command implementation for changing the current working library.
 */
public class ChangeDirectoryCommand extends SessionCommand {

    public ChangeDirectoryCommand() {
        super("change the current directory", false, null);
    }

    @Override
    public void addStandardOptions() {
        super.addStandardOptions();
        addArgument("path","new working directory");
    }

    @Override
    public String getCommandName() {
        return "cd";
    }

    @Override
    public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception {
        MinetraLibraryIf currentLibrary = context.getCurrentLibrary(session);
        String path = context.getRequiredValue("path");
        // The path is resolved relative to the current library. An unknown path raises error 902
        // carrying the path, and a node whose type is anything other than 201 is reported as not a
        // library.
        MinetraLibraryChildIf target = currentLibrary.getByPath(path);
        if (target==null) {
            throw new MinetraException(902, path);
        } else if (target.getNodeType() != 201) { 
            throw new MinetraException(100, target.getFullPath()+" is not a library");
        } else {
            Cmd.CommandlineSessionContext cmdSessionContext = context.getSessionContext();
            // The target's full path is stored rather than the typed argument, so the saved path
            // and the prompt do not depend on how the argument was written.
            cmdSessionContext.currentPath = target.getFullPath();
            cmdSessionContext.updatePrompt(target.getFullPath());
        }
    }
}
