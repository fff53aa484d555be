package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Interprets path and XPointer expressions. A path expression is a string with '/' separators that point to the name
 * of another LibraryNode within the library. Paths that start with a '/' are absolute paths and paths that do not
 * start with '/' are relative to the given context. A XPointer expression is a path followed by XPath expression. The
 * path and the XPath expression are separated by a '#' character.
 */
public final class LibraryPaths {

	private LibraryPaths() {
		/* prevent instantiation of this class since it only has static methods */
	}

	/**
	 * Gets the {@link LibraryNode} with the given name relative to the context
	 *
	 * @param context
	 *            the context on which to resolve the name
	 * @param step
	 *            the name to resolve
	 * @return the LibraryNode with that name, null if not found
	 */
	private static LibraryNode resolveStep(LibraryNode context, String step)
	{
		LibraryNode result = null;
		// "." and ".." are handled before any name lookup. ".." returns whatever the owner library
		// is, and a null there is reported as not found.
		if (step.equals(".")) {
			result = context;
		}
		else if (step.equals("..")) {
			result = context.getOwnerLibrary();
		}
		else if (context instanceof Library) {
			// The "id:" prefix is matched in any case, and the rest is parsed as a long; "ID:42"
			// looks up 42. A non-numeric id leaves null, which the caller reports as not found. A
			// non-library context resolves no names.
			if ((step.toLowerCase(Locale.ENGLISH)).startsWith("id:")) {
				try {
					result = ((Library) context).get(Long.parseLong(step.substring(3)));
				} catch (NumberFormatException nfe) {}
			}
			else {
				result = ((Library) context).get(step);
			}
		}

		return result;
	}

	private static LibraryNode resolveStart(LibraryNode context, String path) {
		LibraryNode result = context;
		// An absolute path starts at the topmost parent.
		if (path.startsWith("/")) {
			// find absolute root of this library
			while (result.getParentLibraryNode() != null)
				result = result.getParentLibraryNode();
		} else if (result instanceof MinetraDocumentIf && path.length()!=0 && result.getParentLibraryNode()!=null) {
	 		//Should not start at documentnode
			result = result.getParentLibraryNode();
		}
		return result;
	}

	/**
	 * Resolves a path expression. Try to find the LibraryNode that is identified by this path.
	 *
	 * @param context
	 *            the context in which to resolve the path
	 * @param path
	 *            the path to resolve
	 * @return the resolved LibraryNode
	 * @exception MinetraException
	 *                if the path could not be resolved
	 */
	public static LibraryNode resolvePath(LibraryNode context, String path) {
		if (context == null)
			throw new MinetraException(1003);

		// StringTokenizer drops empty tokens, so "a//b" equals "a/b" and a trailing '/' is
		// ignored. An empty path returns the context unchanged.
		StringTokenizer pathSteps = new StringTokenizer(path, "/");
		LibraryNode targetLibraryChild = resolveStart(context, path);

		String step;
		while (pathSteps.hasMoreTokens()) {
			step = pathSteps.nextToken();
			String originalStep = step;

			// split off a "##" version id or label
			String versionId = null;
			// "doc.xml##2" looks up "doc.xml", then selects version "2" of the node found.
			int versionIdPos = step.indexOf("##");
			if (versionIdPos != -1)
			{
				versionId = step.substring(versionIdPos + "##".length(), step.length());
				step = step.substring(0, versionIdPos);
			}

			// find the child with this name
			targetLibraryChild = resolveStep(targetLibraryChild, step);

			if (targetLibraryChild == null) // name not found
				throw new MinetraException(1015, path, originalStep);

			if (versionId != null)
				targetLibraryChild = resolveVersionStep(targetLibraryChild, versionId, path, originalStep);
		}
		return targetLibraryChild;
	}

	/**
	 * Try to resolve a version id or label of a version to the actual LibraryChild that belong to that version.
	 *
	 * @param targetLibraryChild The library child for which you need the version
	 * @param versionId The id or label of the version you need.
	 * @return The library child that represents that version.
	 */
	public static LibraryNode resolveVersion(LibraryNode targetLibraryChild, String versionId)
	{
		// Without a path, error messages carry null for the path and step.
		return resolveVersionStep(targetLibraryChild, versionId, null, null);
	}

	private static LibraryNode resolveVersionStep(LibraryNode targetLibraryChild, String versionId, String path, String step)
	{
		if (targetLibraryChild.getMinetraVersion() == null)
			throw new MinetraException(1015, path, step + " which points to a version of a library child that is not versioned");

		VersionSpace versionSpace = targetLibraryChild.getMinetraVersion().getVersionSpace();
		// A label is tried before an id, so a label that matches some version id wins.
		Version foundVersion = versionSpace.getVersionByLabel(versionId);
		if (foundVersion == null)
			foundVersion = versionSpace.getVersionById(versionId);

		if (foundVersion == null)
			throw new MinetraException(1015, path, step + " which points to a non existing version of the library child");

		return foundVersion.getAsLibraryChild();
	}

	/** Converts a LocationIterator to an IterableIterator of MinetraLocationIf. */
	private static IterableIterator<MinetraLocationIf> wrapLocationIterator(
			final MinetraLocationIteratorIf locationIterator) {
		return new IterableIteratorBase<MinetraLocationIf>() {
			public boolean hasNext() {
				return locationIterator.hasNext();
			}

			public MinetraLocationIf next() {
				return locationIterator.next();
			}
		};
	}

	/** Creates a one item IterableIterator of MinetraLocationIf. */
	private static IterableIterator<MinetraLocationIf> singleLocationIterator(MinetraLocationIf node) {
		return IterableIterators.wrap(Collections.singletonList(node).iterator());
	}

	/**
	 * Resolves an XPointer expression.
	 * <p>
	 * This method will try to first find the LibraryNode indicated by the path expression. Then perform the query part
	 * (part after the '#' character) in the context of this LibraryNode.
	 * <p>
	 * This method will return an IterableIterator of MinetraLocationIf, because the result of an XPath query is a node
	 * sequence. The elements of this iterator are the parsed result of the query part of the pointer expression.
	 *
	 * @param contextNode
	 *            The LibraryNode that provides a context for the path expression
	 * @param queryAndPathExpression
	 *            String that represents the XPointer expression to be resolved
	 * @return The parsed IterableIterator&lt;MinetraLocationIf&gt; of the result of the XPointer expression.
	 */
	public static IterableIterator<MinetraLocationIf> resolveXPointer(LibraryNode contextNode,
			String queryAndPathExpression) {
		String path = null;
		String queryExpression = null;
		IterableIterator<MinetraLocationIf> result = null;

		// first find out where the query part starts (after "##version" and after "#")
		int startLookingForXPointerPart = 0;
		// Searching for '#' starts after "##", so the version marker is not taken as the query
		// separator. For "a/doc.xml##1.2#xpointer(/x)", the path is "a/doc.xml##1.2" and the query
		// is "xpointer(/x)".
		int versionIdStart = queryAndPathExpression.indexOf("##");
		if (versionIdStart != -1)
			startLookingForXPointerPart = versionIdStart + "##".length();

		int xpointerQueryStart = queryAndPathExpression.indexOf("#", startLookingForXPointerPart);
		if (xpointerQueryStart != -1) {
			// we got a query: this is the path part, and that is the query part
			path = queryAndPathExpression.substring(0, xpointerQueryStart);
			queryExpression = queryAndPathExpression.substring(xpointerQueryStart + 1, queryAndPathExpression.length());
		}
		else if (queryAndPathExpression.indexOf("xpointer(") != -1) {
			// no '#' found, so if we recognize the xpointer operator then this must be a pure query
			queryExpression = queryAndPathExpression;
		}
		else {
			// we got no query: this is a pure path expression
			path = queryAndPathExpression;
		}

		if (path != null)
			contextNode = resolvePath(contextNode, path);

		// Every input sets a path or a query, so a result is always returned.
		if (queryExpression != null)
			result = wrapLocationIterator(contextNode.executeXPointerQuery(queryExpression).getLocationSetValue());
		else if (path != null)
			return singleLocationIterator(contextNode);

		return result;
	}
}
