package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Export an MINETRA library to the specified directory.
 * This is the opposite of upload with a default slightly different.
 *
 * <h4>Syntax</h4> <pre> &lt;exportlibrary destdir="<em>directory</em>" prune="true" / &gt; </pre>
 * The base destdir must exist.<br>
 * <h4>Optional Attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B> </TD><TD><B>Description</B></TD></TR>
 * <TR><TD>destdir </TD><TD>The directory in which to save the contents of the
 *                          library. The default is the current directory.</TD></TR>
 * <TR><TD>prune   </TD><TD>If set to <em>true</em> then directories that have
 *                          no children are not exported. The default is
 *                          <em>true</em> (directories should be pruned).</TD><TR>
 * </TABLE>
 * <h4>Number Of Allowed Sub-elements</h4>
 * <ul>
 * <li>None allowed</li>
 * </ul>
 */
@SuppressWarnings("nls")
public class ExportLibrary extends LibraryTask {
	private File destDir = new File(".");
	private boolean prune = true;

	public File getDestDir() {return destDir;}

	public void setDestDir(File destDir) {this.destDir = destDir;}

	public boolean isPrune() {return prune;}

	public void setPrune(boolean prune) {this.prune = prune;}

	/**
	 * The destination directory must already exist and is never created. The library itself
	 * becomes a subdirectory of it, named after the library.
	 */
	@Override
	public void libraryExecute(MinetraLibraryIf library) {
		if (getDestDir().exists()) {
			// The canonical path is only needed for the log message; an IOException here goes to
			// handleException before the export.
			try {
				log(20009, new String[]{library.getName(),
						destDir.getCanonicalPath()});
			} catch (IOException e) {
				handleException(e);
			}
			exportChild(getDestDir(), library);
		} else {
			throw new BuildException(getResource(20005,
					new String[]{getResource("DIRECTORY"), getDestDir().toString()}));
		}
	}

	/**
	 * Helper for recursion
	 */
	private void exportChild(File dir, MinetraLibraryChildIf libraryChild) {
		final String separator = File.separator;
		FileOutputStream fo;
		if (libraryChild instanceof MinetraLibraryIf) {
			if (libraryChild.hasChildNodes()) {
				File newDir = new File(dir, libraryChild.getName());
				if (!newDir.exists()) {
					newDir.mkdir();
				}
				// recurse for each child
				MinetraLibraryChildIf child = (MinetraLibraryChildIf) libraryChild.getFirstChild();
				while (child != null) {
					exportChild(newDir, child);
					child = child.getNextSibling();
				}
			} else {
				// Not recursing, but creating the directory
				if (!isPrune()) {
					File newDir = new File(dir, libraryChild.getName());
					if (!newDir.exists()) {
						newDir.mkdir();
					}
				}
			}

		} else {
			// export contents
			fo = null;
			try {
				// Child names are used as file names unchanged. An existing file of that name is
				// overwritten.
				String name = dir + separator + libraryChild.getName();
				fo = new FileOutputStream(name);
				//Serialize the Node
				if (libraryChild instanceof MinetraBlobNodeIf) {
					InputStream in = ((MinetraBlobNodeIf) libraryChild).getContents();
					try {
					int length;
					// at least one byte, so reading an empty blob reaches the end of the stream
					byte[] buffer = new byte[Math.max(1, (int) ((MinetraBlobNodeIf) libraryChild).getSize())];
					while (true) {
						length = in.read(buffer);
						if (length == -1) {
							break;
						}
						fo.write(buffer, 0, length);
					}
					} finally {
						in.close();
					}
				} else {
					// Non-blob documents go through the owner library's DOM LS serializer with
					// pretty printing, so their whitespace can differ from what is stored.
					LSSerializer writer = libraryChild.getOwnerLibrary().createLSSerializer();
					LSOutput output = libraryChild.getOwnerLibrary().createLSOutput();
					writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
					output.setByteStream(fo);
					writer.write(libraryChild, output);
				}
			} catch (Exception ex) {
				handleException(ex);
			} finally {
				if (fo != null) {
					try {
						fo.close();
					} catch (IOException e) {
						handleException(e);
					}
				}
			}
		}
	}


}
