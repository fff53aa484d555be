/*
 * Imports files from the local file system into a library of the database. It first picks the
 * target: the current library, or a library found by the optional target path. Each file argument
 * is split into path steps under a root: the working directory, the file system root, or a Windows
 * drive. FileSystemLister then yields the matching files. Files with one of the XML extensions are
 * parsed with the library's LSParser, and all other files are stored as blobs. Each new child is
 * named after its file, may replace a child of the same name, and is appended; the count is logged
 * at the end.
 */
package xDB_9_0_1;

import com.minetra.anttasks.util.FilenameUtils;
import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.ls.LSParser;

/**
 * Imports files into the database.
 */
public class ImportCommand extends SessionCommand {
    public ImportCommand() {
        super("import documents into the database", true, null);
    }

    @Override
    public void addStandardOptions() {
        super.addStandardOptions();
        this.addLongOnlyFlag("validate", "validate documents (off by default)");
        this.addLongOnlyFlag("no-namespaces", "ignore namespaces while parsing");
        this.addLongOnlyFlag("flatten", "flatten directories");
        this.addLongOnlyFlag("overwrite", "overwrite documents in the DB");
        this.addTypedLongOption("xmlextensions", "file extensions to treat as XML (comma separated, default 'xml')", String.class);
        this.addListArgument("files", "file(s) to import");
        this.addArgument("target", "target library");
    }

    @Override
    public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception {
        MinetraLibraryIf contextLib = context.getCurrentLibrary(session);
        String path = context.getOptionalValue("target");
        // Without a target, files go into the current library. A given path is resolved relative
        // to that library.
        if (path != null) {
            MinetraLibraryChildIf child = contextLib.getByPath(path);

            if (child == null) {
                throw new FileNotFoundException("target library for import not found");
            }

            // A child whose node type is not 201 is rejected as not a library.
            if (child.getNodeType() != 201) {
                throw new ConfigurationException("Import target " + child.getFullPath() + " is not a library.");
            } else {
                contextLib = (MinetraLibraryIf) child;
            }
        }

        List<String> fileNames = context.getRequiredList("files");
        boolean flatten = context.getBoolean("flatten");
        boolean useNamespaces = !context.getBoolean("no-namespaces");
        boolean validate = context.getBoolean("validate");
        boolean overwrite = context.getBoolean("overwrite");
        String extensions = context.getOptionalValue("xmlextensions");
        Set<String> xmlExtensions = new HashSet<>();

        if (extensions != null) {
            // The option is split on commas exactly as given, so each entry must match the
            // extension text with nothing around it.
            xmlExtensions.addAll(Arrays.asList(extensions.split(",")));
        } else {
            xmlExtensions.add("xml");
        }

        // List the files along each given path and recurse over the hierarchy
        int i = 0;
        // i counts the files handled over all arguments, for the final log line.
        File currentDirectory = new File(".");

        for (String fileName : fileNames) {
            File root = currentDirectory;

            // absolute posix path
            if (fileName.startsWith(File.separator) || fileName.startsWith("/")) {
                root = new File("/");
            }

            // on Windows accept both separators and a leading drive letter
            String[] steps;
            // On Windows either separator splits the path. Example: "C:\data\a.xml" gives the
            // steps "C:", "data", "a.xml". The first step looks like a drive, so the root becomes
            // "C:" and the steps are "data", "a.xml".
            if ((File.separatorChar == '\\')) {
                steps = fileName.split("\\\\|/");

                // check first element of the split as drive root
                if (steps.length > 0) {
                    String ldrive = steps[0];

                    if (
                        ldrive.length() == 2
                            && Character.isLetter(ldrive.charAt(0))
                            && ldrive.charAt(1) == ':'
                    ) {

                        root = new File(ldrive);

                        String[] newSteps = new String[steps.length - 1];
                        System.arraycopy(steps, 1, newSteps, 0, steps.length - 1);

                        steps = newSteps;
                    }
                }
            }
            // general case
            else {
                // On other platforms only "/" separates steps.
                steps = fileName.split("/");
            }

            // Passing false for returnDirectories means that this loop receives files along the
            // steps.
            FileSystemLister lister = new FileSystemLister(root, steps, false);

            for (File file : lister) {
                ++i;

                MinetraLibraryIf targetLib;
                String parent = file.getParent();
                // Unless flatten is set, the directory part of the file path, taken with
                // FilenameUtils.getFullPath, is passed to createLibraries with the target library.
                // The result is used as the library for this file.
                if (!flatten && parent != null) {
                    targetLib = LibraryChildUtils.createLibraries(FilenameUtils.getFullPath(file.getPath()), contextLib);
                } else {
                    targetLib = contextLib;
                }

                MinetraLibraryChildIf newLibChild;
                if (isXmlFile(file, xmlExtensions)) {
                    context.log("Parsing XML document " + file.getPath() + " ...");
                    LSParser builder = targetLib.createLSParser();

                    // Each file gets a new parser, and the namespace and validation switches are
                    // set on its DOM configuration before parsing.
                    builder.getDomConfig().setParameter("namespaces", useNamespaces);
                    builder.getDomConfig().setParameter("validate", validate);

                    newLibChild = (MinetraDocumentIf) builder.parseURI(file.toURI().toURL().toString());
                } else {
                    context.log("Storing blob node " + file.getPath() + " ...");

                    MinetraBlobNodeIf blob = targetLib.createBlob();
                    // The stream is closed by try-with-resources once setContents returns or
                    // throws.
                    try (FileInputStream in = new FileInputStream(file)) {
                        blob.setContents(in);
                    }

                    newLibChild = blob;
                }

                // The name is set before the overwrite check, so lookup and removal use the same
                // file name as the new child.
                newLibChild.setName(file.getName());

                // Only with overwrite is a same-named child removed first. Otherwise appendChild
                // is called with the old child still in place.
                if (overwrite) {
                    // remove existing item
                    MinetraLibraryChildIf oldChild = targetLib.get(file.getName());
                    if (oldChild != null) {
                        targetLib.removeChild(oldChild);
                    }
                }

                targetLib.appendChild(newLibChild);
            }
        }

        context.log("Stored " + i + " file(s).");
    }

    /**
     * The extension is matched with HashSet.contains, so the match is exact and case-sensitive:
     * "A.XML" does not match "xml".
     */
    private static boolean isXmlFile(File file, Set<String> xmlExtensions) {
        String ext = FilenameUtils.getExtension(file.getName());
        return xmlExtensions.contains(ext);
    }

    @Override
    public String getCommandName() {
        return "import";
    }

    /**
     * Lists files of the file system along the given path steps.
     */
    static class FileSystemLister extends PathLister<File> {

        public FileSystemLister(File root,
                                String[] steps,
                                boolean returnDirectories) {
            super(root, steps, returnDirectories);
        }

        /**
         * A name that does not exist on disk yields null instead of a File.
         */
        @Override
        public File getChild(File parent, String name) {
            File child = new File(parent, name);

            if (!child.exists()) {
                return null;
            }

            return child;
        }

        @Override
        public Iterable<? extends File> listChildren(File parent) {
            // The array from listFiles is wrapped in a fixed-size list in the order that listFiles
            // returns.
            return Arrays.asList(parent.listFiles());
        }

        @Override
        public String getItemName(File item) {
            return item.getName();
        }

        @Override
        public boolean isDirectory(File item) {
            return item.isDirectory();
        }

    }

}
