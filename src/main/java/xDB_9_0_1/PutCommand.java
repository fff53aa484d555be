/*
 * Implements the "put" shell command. It takes a path and an XML string, creates any libraries
 * named in the path below the current library, and parses the string into a document. The document
 * is named after the last path segment and appended to the deepest library.
 */
package xDB_9_0_1;

import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.StringReader;

import org.w3c.dom.ls.LSInput;

public class PutCommand extends SessionCommand {
    public PutCommand() {
        super("create a document in the database", true, null);
    }

    @Override
    public String getCommandName() {
        return "put";
    }

    @Override
    public void addStandardOptions() {
        super.addStandardOptions();
        addArgument("path", "file name/path of the new document");
        addArgument("content", "XML content of the new document");
    }

    @Override
    public void runInSession(CommandContext commandContext, MinetraSessionIf session) throws Exception {
        MinetraLibraryIf library = commandContext.getCurrentLibrary(session);

        String fullPath = commandContext.getRequiredValue("path");
        String name;
        if (fullPath.endsWith("/")) {
            // A path ending in a slash names only libraries, so it is rejected before any library
            // is created.
            throw new ConfigurationException("No file name in " + fullPath);
        }

        // Everything before the last slash is a library path, resolved as cd resolves it and
        // created as needed. Example: "a/b/doc.xml" gives libraries "a/b/" and name "doc.xml".
        int slashIdx = fullPath.lastIndexOf('/');
        if (slashIdx != -1) {
            String pathPart = fullPath.substring(0, slashIdx + 1);
            name = fullPath.substring(slashIdx + 1);
            // From here on, library is the deepest library of the path, not the current one, and
            // the document is appended there.
            library = LibraryChildUtils.createLibrariesFrom(pathPart, library);
        } else {
            name = fullPath;
        }

        String xml = commandContext.getRequiredValue("content");
        // Only a null value is caught here; an empty string passes through to the parser.
        if (xml == null) {
            throw new NullPointerException("missing XML");
        }

        MinetraLSParserIf parser = library.createLSParser();
        LSInput input = library.createLSInput();
        input.setCharacterStream(new StringReader(xml));
        // If parse throws, any libraries created above remain, but no document is named or
        // appended.
        MinetraDocumentIf doc = parser.parse(input);
        doc.setName(name);
        library.appendChild(doc);
    }
}
