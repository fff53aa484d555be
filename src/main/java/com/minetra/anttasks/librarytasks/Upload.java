package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.util.FilenameUtils;
import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSParser;

/**
 * Upload to the database a whole directory tree.
 * <h4>Syntax</h4>
 * <pre>
 * &lt;upload
 *    &nbsp;&nbsp;flatten="true|<em>false</em>"
 *    &nbsp;&nbsp;validate="true|<em>false</em>"
 *    &nbsp;&nbsp;usenamespaces="<em>true</em>|false"
 *    &nbsp;&nbsp;overwrite="always|<i>newer</i>|never"
 *    &nbsp;&nbsp;xmlextensions="xml,xslt,xsl,html,..."
 *    &nbsp;&nbsp;namequery="<em>xquery</em>"
 *    &nbsp;/&gt;
 * </pre>
 * <h4>Parameter Data Types</h4>
 * <table cellspacing=4 cellpadding=0 width = "90%">
 * <tr><td><b>Attribute   </b></td><td><b>Description</b></td></tr>
 * <tr><td>flatten       </td><td>Copies all the files directly to the target library,
 *                                  discarding the relative paths.  The default is <em>false</em>.</td></tr>
 * <tr><td>overwrite     </td><td>Whether existing files are overwritten. If set to <em>newer</em>, only when the
 *                                  file to upload is more recent. The default is "newer".</td></tr>
 * <tr><td>validate      </td><td>Whether the uploaded XML is validated during parsing.
 *                                  The default is <em>false</em>.</td></tr>
 * <tr><td>usenamespaces </td><td>Whether the uploaded XML is parsed with namespace support.
 *                                  The default is <em>true</em>.</td></tr>
 * <tr><td>xmlextensions  </td><td>When uploading, a file is parsed as XML if it matches one of the
 *                                  extensions is the comma separated list.<br>By default this
 *                                  is "xml".  The extensions should not contain a ".".
 *                                  In other words, give the string "xml,xsl,xslt", not "xml,.xsl,.xslt".<br>
 *                                  If this attribute is not set, the parse task parses all files.</td></tr>
 * <tr><td>namequery    </td><td> An xquery to create the name imported documents;
 *                               its first result supplies the name (element name, or else the string value).<br>
 *                               By default file names are used.</td></tr>
 * </table>
 * <h4>Allowed Sub-elements</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Element</B></TD><TD><B>Description</B></TD></TR>
 * <TR><TD>fileset </TD><TD>The set of files to include in the lbrary.</TD></TR>
 * </TABLE>
 * <h4>Notes</h4>
 * <ul>
 *      <li block=true>name not unique and overwrite==never :
 *          an error is reported.</li>
 *      <li block=true>Non-xml files are uploaded as a blob,
 *          unless their extension is in the xmlExtensions list.<br>
 *          Note that the parse task parses all files if no xmlextensions are given.</li>
 *      <li block=true>When using filesets - either nested or as a refid - the <code>dir</code> attribute points to the
 *          directory containing the files.</li>
 * </ul>
 */
@SuppressWarnings("nls")
public class Upload extends NewLibraryTask {

	private ArrayList<FileSet> filesets = new ArrayList<FileSet>();
	private boolean flatten;
	/**
	 * Defaults to "newer"; the value is compared case-insensitively.
	 */
	private String overwrite = "newer";
	private String namequery ;
	private Boolean validate = Boolean.FALSE;
	private Boolean usenamespaces = Boolean.TRUE;
	private String xmlextensions;
	private HashSet<String> xmlExtensionSet = new HashSet<String>();


	public boolean isFlatten() {return flatten;}

	public void setFlatten(boolean flatten) {this.flatten = flatten;}

	public void addFileset(FileSet set) {filesets.add(set);}

	public void setOverwrite(String overwrite) {this.overwrite = overwrite;}

	public String getOverwrite() {return overwrite;}

	/**
	 * @return boolean Whether to always overwrite
	 */
	public boolean alwaysOverwrite() {
		return "always".equalsIgnoreCase(overwrite);
	}


	public Boolean getValidate() {return validate;}

	public void setValidate(Boolean validate) {this.validate = validate;}

	public Boolean getUsenamespaces() {return usenamespaces;}

	public void setUsenamespaces(Boolean usenamespaces) {this.usenamespaces = usenamespaces;}

	public String getXmlextensions() {return xmlextensions;}

	public void setXmlextensions(String xmlExts) {this.xmlextensions = xmlExts;}

	public String getNamequery() {return namequery;}

	public void setNamequery(String namequery) {this.namequery = namequery;}

	/**
	 * Each fileset is uploaded below the library's full path. Unless flatten is set, the scanned
	 * directories are first created as libraries from the database root, which includes
	 * directories that hold no files.
	 */
	@Override
	public void libraryExecute(MinetraLibraryIf library) {
		MinetraLibraryIf libRoot = library.getDatabase().getRoot();
		// Runs once per library element; the set is not cleared, and adding the same extensions
		// again changes nothing.
		initXmlExtensions();

		for (FileSet fset : filesets) {
			FileScanner scanner = fset.getDirectoryScanner(getProject());
			File base = scanner.getBasedir();
            String dir0,dbPath,prePath;
			//create a directory structure
			if (!isFlatten()) {
                List<String> dirList = Arrays.asList(scanner.getIncludedDirectories());
				for (String dir : dirList) {
                    // Scanner paths may use backslashes. They are turned into '/' paths relative
                    // to the library before joining.
                    dir0 = normalizePath(dir);
                    dbPath = FilenameUtils.concat(library.getFullPath(),dir0);
                    LibraryChildUtils.createLibraries(dbPath, libRoot);
				}
			}
			// add file here
			List<String> fileList = Arrays.asList(scanner.getIncludedFiles());
			for (String filename : fileList) {
                String filenameOnDB = normalizePath(filename);
                dbPath = FilenameUtils.concat(library.getFullPath(), filenameOnDB);
                // The file's parent path in the database. With flatten it is ignored and every
                // file lands in the library itself, so equal names from different directories go
                // through the overwrite rules.
                prePath = FilenameUtils.getPathNoEndSeparator(dbPath);
				MinetraLibraryIf targetLib;
				if (isFlatten()) {
					targetLib = library;
				} else {
					targetLib = LibraryChildUtils.createLibraries(prePath.trim(), libRoot);
				}
				try {
                    File fileToUpload = new File(base, filename);
                    // The child is created and named before the existing-name check, so a file is
                    // parsed or read even when it is then skipped.
                    MinetraLibraryChildIf child = createChild(filename, targetLib, fileToUpload);
                    String name = resolveName(filenameOnDB, child);
                    MinetraLibraryChildIf oldDoc = targetLib.get(name);

					// check for existing documents
					if (oldDoc != null) {// oldDoc exists
						// "always" removes the old child first. "newer" replaces it only when the
						// local file is strictly newer. Any other value goes through handleError
						// with error 20007.
						if (alwaysOverwrite()) {
							targetLib.removeChild(oldDoc);
						} else if (isOverwriteNewer()) {
							// Equal timestamps count as not newer, so the file is skipped and
							// logged.
							if (!oldDoc.getLastModified().before(new Date(fileToUpload.lastModified()))) {
								log(20504,
										new String[]{filename, targetLib.getName()});
								continue;
							}
							targetLib.removeChild(oldDoc);
						} else {
            				handleError(20007, FilenameUtils.concat(targetLib.getFullPath(),
            						name));
						}

					}
					targetLib.appendChild(child);


				} catch (java.io.IOException e) {
					throw new BuildException(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Without namequery the file name without its directories is used; otherwise the query result
	 * is used. The name is set on the child so it matches the key used for the existing-name
	 * lookup.
	 */
	private String resolveName(String filename, MinetraLibraryChildIf child) {
		String name;
		if (getNamequery() == null)
			name = FilenameUtils.getName(filename);
		else
			name = queryName(child);
		child.setName(name);
		return name;
	}

	private MinetraLibraryChildIf createChild(String filename, MinetraLibraryIf targetLib, File fileToUpload)
			throws IOException {
		MinetraLibraryChildIf child;
		if (isXmlFile(filename)) {
			child = parseDocument(targetLib, filename, fileToUpload);
		} else {
			child = createBlobChild(targetLib, filename, fileToUpload);
		}
		return child;
	}

	private MinetraLibraryChildIf createBlobChild(MinetraLibraryIf library, String filename, File fileToUpload)
			throws IOException {
		log(20506,
				new String[]{filename, library.getFullPath()});
		MinetraBlobNodeIf blob = library.createBlob();
		try (FileInputStream in = new FileInputStream(fileToUpload)) {
			blob.setContents(in);
		}
		return blob;
	}

	private MinetraLibraryChildIf parseDocument(MinetraLibraryIf library, String filename, File fileToUpload)
			throws MalformedURLException {
		log(20505,
				new String[]{filename, library.getFullPath()});
		LSParser builder = library.createLSParser();
        builder.getDomConfig().setParameter("namespaces", getUsenamespaces());
        builder.getDomConfig().setParameter("validate", getValidate());
		// The file is parsed by its URI, so relative references in the document resolve against
		// the file's own location.
		return (MinetraDocumentIf) builder.parseURI(fileToUpload.toURI().toURL().toString());
	}

	/**
	 * Only the first query result is used: an element gives its node name, any other value gives
	 * its string value. An empty result makes next() throw NoSuchElementException.
	 */
	private String queryName(MinetraLibraryChildIf context) {
		Iterator<? extends MinetraXQueryValueIf> result = context.executeXQuery(getNamequery());
		MinetraXQueryValueIf value = result.next();
		String name = "";
		if (value.getNodeType() == Node.ELEMENT_NODE) {
			name = value.getNode().getNodeName();
		} else {
			name = value.asString();
		}
		return name;

	}

	private boolean isOverwriteNewer() {
		return "newer".equalsIgnoreCase(overwrite);
	}


	private boolean isXmlFile(String filename) {
		// The parse task treats every file as XML while xmlextensions is unset. The upload task
		// then accepts only "xml".
		if (isParseTask() && xmlextensions == null) return true;
		String ext = FilenameUtils.getExtension(filename);
		// Extensions are matched exactly as listed, so case matters.
		return xmlExtensionSet.contains(ext);
	}

	private boolean isParseTask() {
		return "parse".equals(this.getTaskName());
	}

	/**
	 * Helper for comma separated list of the xml extensions
	 */
	private void initXmlExtensions() {
		// An unset or empty value means only "xml". Entries are trimmed and blank ones dropped, so
		// " xml, ,xsl" gives {xml, xsl}.
		if (getXmlextensions() == null ||getXmlextensions().equals("")) {
			xmlExtensionSet.add("xml");
			return;
		}

		for (String ext : getXmlextensions().split(",")) {
			if(!ext.trim().equals("")) xmlExtensionSet.add(ext.trim());
		}
	}

	/**
	 * @param filename name that may contain \\
	 * @return modified name, where all \\ are replaced with /'s and a leading / is prefixed with "."
	 */
	private String normalizePath(String filename) {
		String filename0 = filename.replace('\\', '/');
		// A leading '/' is kept relative by prefixing '.', so "\a\b" becomes "./a/b".
		if (filename0.startsWith("/")) {
			filename0 = "." + filename0;
		}
		return filename0;
	}


}
