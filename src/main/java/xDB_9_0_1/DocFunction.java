/*
 * Resolves a string URI to a stored node and returns a DescendantIterator over it. It serves two
 * function variants, chosen by isDoc. createResult atomizes and type-checks the optional argument,
 * then resolveUri picks a route. Absolute paths go straight to resolvePath. Relative and minetra:
 * URIs go through resolveRelative, which prefixes the evaluation state's base URI. Any other URI
 * with a scheme is fetched by loadDocument. resolvePath walks the path one segment at a time,
 * checking at every step that the node exists and is readable. Fetched documents are kept in the
 * context's per-URL map and reused on later calls with the same URL.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;

/**
 * doc(string) and doc-available(string)
 */
public class DocFunction implements FunctionDefinition {

	/**
	 * True selects the variant that rejects a zero-argument call and falls back to the default
	 * document. It also makes a malformed URL report FODC0005 instead of FODC0004.
	 */
	private final boolean isDoc;

	public DocFunction(boolean isDoc) {
		this.isDoc = isDoc;
	}

    /**
     * Returns the node reached after applying every segment of uri. An empty uri or "/" returns
     * the start node unchanged. Example "/a/./b/../c" from the root: a is looked up, "." is
     * skipped, b is looked up, ".." moves to b's owner, then c is looked up there.
     */
    public static LibraryNode resolvePath(String uri, XQueryContext context, XQueryStackTraceElementImpl trace) {
        LibraryNode lib_node;
        if (uri.startsWith("/")) {
            lib_node = context.getSession().getDatabase().getRoot();
        } else {
            // A relative path that starts from a node of type 9 or 203 is moved up to that node's
            // owner, so segments are looked up in a library.
            lib_node = context.getLibrary();
            short type = lib_node.getNodeType();
            // relative paths start from the owning library of a document (9) or node type 203
            if (type == 9 || type == 203) {
                lib_node = lib_node.getOwnerLibrary();
                if (lib_node == null) {
                    throw new MinetraXQueryErrorException(trace, "FODC0002", "doc(\"" + uri + "\") does not exist");
                }
            }
        }

       // StringTokenizer drops empty tokens, so "//a" and "a/" take the same steps as "a".
       StringTokenizer tok = new StringTokenizer(uri, "/");
        // Holds "/" before the first segment, so a failure on the first step is reported as "/".
        // After that it holds the segment being processed.
        String printPath = "/";
        while (tok.hasMoreTokens()) {
            // 201 is the node type of a library
            if (lib_node.getNodeType() != 201) {
                throw new MinetraXQueryErrorException(trace, "FODC0002", printPath + " in doc(\"" + uri + "\") is not a library");
            }
            Library lib = (Library) lib_node;

            printPath = tok.nextToken();
            String rawPath = printPath;
            // "." leaves the node unchanged, but the library check above has already been applied
            // to it.
            if (printPath.equals(".")) {
                continue;
            }
            if (printPath.equals("..")) {
                lib_node = lib.getOwnerLibrary();
                if (lib_node == null) {
                    throw new MinetraXQueryErrorException(trace, "FODC0002", rawPath + " in doc(\"" + uri + "\") does not exist");
                }
                // The owner reached by ".." gets its own readability check, because no later
                // lookup checks it.
                if (!lib_node.getAuthority().isReadable()) {
                    throw new MinetraXQuerySecurityException(trace, "FODC0002", rawPath + " in doc(\"" + uri + "\") may not be read");
                }
                continue;
            }

            String versionId = null;
            // "##" splits off a version id. Example: "report##abc" looks up "report" and then
            // resolves version "abc". The split happens before the "id:" test, so "id:42##abc"
            // also works.
            final int idx = printPath.indexOf("##");
            if (idx != -1) {
                versionId = printPath.substring(idx + "##".length(), printPath.length());
                printPath = printPath.substring(0, idx);
            }

            if (printPath.startsWith("id:")) {
                long id = 0;
                try {
                    // "id:42" looks up child id 42. "id:x" or "id:" fails to parse and raises
                    // FODC0002.
                    id = Long.parseLong(printPath.substring(3));
                } catch (NumberFormatException e) {
                    throw new MinetraXQueryErrorException(trace, "FODC0002", rawPath + " in doc(\"" + uri + "\") is not well-formatted");
                }
                lib_node = lib.get(id);
            } else {
                lib_node = lib.get(printPath);
            }
            if (versionId != null) {
                try {
                    lib_node = LibraryPaths.resolveVersion(lib_node, versionId);
                } catch (MinetraException e) {
                    // Only error code 1015 becomes FODC0002. Every other MinetraException is
                    // rethrown as is.
                    if (e.getErrorCode() == 1015) {
                        throw new MinetraXQueryErrorException(trace, "FODC0002", "Version " + versionId + " in doc(\"" + uri + "\") could not be resolved");
                    } else {
                        throw e;
                    }
                }
            }

            // This check runs after version resolution, so it covers the plain name lookup, the id
            // lookup and the versioned result.
            if (lib_node == null) {
                throw new MinetraXQueryErrorException(trace, "FODC0002", rawPath + " in doc(\"" + uri + "\") does not exist");
            }
            if (!lib_node.getAuthority().isReadable()) {
                throw new MinetraXQuerySecurityException(trace, "FODC0002", rawPath + " in doc(\"" + uri + "\") may not be read");
            }
        }
        return lib_node;
    }

	public SequenceType getSignature() {
		return SequenceType.ofNodeType((short) 9, (short) 1);
	}

	public ResultSequence createResult(XQueryStackTraceElementImpl curTrace, XQueryContext context, boolean returnResults,
			AbstractFunction[] args) {
		Item arg = null;
		// arg stays null for a zero-argument call, and also when computeItem yields null.
		if (args.length == 1) {
			ResultSequence res = args[0].evaluate(context, returnResults).atomize().checkType(
					curTrace,
					"Illegal type in parameter {0} to {1}",
					new Object[] { 1, curTrace.getFunctionQName() },
					SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
					true);
			arg = res.computeItem();
		}

		if (arg != null) {
			LibraryNode root = resolveUri(arg.asString(), context, curTrace, isDoc);
			return new DescendantIterator(curTrace, context, root);
		} else {
			// The doc variant returns the default document given for the execution, or an empty
			// result without one. The other variant resolves "" against the base URI.
			if (isDoc) {
				StoredDocument document = context.getEvalState().getDefaultDocument();
				return document == null ? new EmptyNodeIterator(curTrace) : new DescendantIterator(curTrace, context, document);
			}
			// Resolving "" gives the base URI itself, or the context's start node when no base URI
			// is set.
			LibraryNode root = resolveRelative("", context, curTrace);
			return new DescendantIterator(curTrace, context, root);
		}
	}

	public boolean acceptsArgCount(int arity) {
		// The doc variant accepts only one argument. The other variant also accepts zero.
		return arity == 1 || (!isDoc && arity == 0);
	}

	public boolean isUpdating() {
		return false;
	}

	public static LibraryNode resolveUri(String uri, XQueryContext context, XQueryStackTraceElementImpl curTrace, boolean isDoc) {
		if (uri.startsWith("/")) {
			return resolvePath(uri, context, curTrace);
		} else {
			int colon = uri.indexOf(':');
			if (colon == -1 || uri.lastIndexOf('/', colon) >= 0) { // Relative URI?
				return resolveRelative(uri, context, curTrace);
			} else if (uri.startsWith("minetra:")) { //minetra uri?
				// "minetra:/lib/doc.xml" resolves as "/lib/doc.xml". Without a leading slash the
				// rest is joined to the base URI.
				return resolveRelative(uri.substring("minetra:".length()), context, curTrace);
			} else {
				// Load from the URL.
				return loadDocument(uri, context, curTrace, isDoc);
			}
		}
	}

    private static LibraryNode loadDocument(String uri, XQueryContext context, XQueryStackTraceElementImpl trace, boolean isdoc) {
        // The policy is checked before the cache lookup, so a URL already in the map is still
        // refused when the policy disallows it.
        if (!context.getSecurityPolicy().allowUrlParse(uri)) {
            throw new MinetraXQuerySecurityException(trace, "Query not allowed to parse " + uri);
        }

        // Exception mapping: a parse LSException gives FODC0002. A malformed URL gives FODC0005 or
        // FODC0004 depending on the variant. NullPointerException and IllegalArgumentException
        // give FODC0005. Anything else gives FODC0002. The specific catches must precede the final
        // catch of Exception.
        try {
            Map<URL, StoredDocument> urlmap = context.getDocumentsByUrl();
            URL url = new URL(uri);
            StoredDocument retval = urlmap.get(url);
            if (retval == null) {
                AbstractSession session = context.getSession();
                TemporaryDOMImplementation impl = session.getTemporaryDOMImplementation();

                LSInput input = impl.createLSInput();
                input.setSystemId(url.toString());

                DomLSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
                retval = parser.parse(input);
                // Only a successful parse is stored, so a URL that failed is fetched again on the
                // next call.
                urlmap.put(url, retval);
            }
            return retval;
        } catch (LSException exc) {
            throw new MinetraXQueryErrorException(trace, "FODC0002", exc, "doc(\"" + uri + "\") could not loaded: " + exc.getMessage());
        } catch (MalformedURLException exc) {
            throw new MinetraXQueryErrorException(trace, isdoc ? "FODC0005" : "FODC0004", exc, "The URL in doc(\"" + uri + "\") is malformed: " + exc.getMessage());
        } catch (NullPointerException exc) {
            throw new MinetraXQueryErrorException(trace, "FODC0005", "doc(\"" + uri + "\") is not a valid URL");
        } catch (IllegalArgumentException exc) {
            throw new MinetraXQueryErrorException(trace, "FODC0005", "doc(\"" + uri + "\") is not a valid URL");
        } catch (Exception exc) {
            throw new MinetraXQueryErrorException(trace, "FODC0002", exc, "Error retrieving doc(\"" + uri + "\"): " + exc.getMessage());
        }
    }

	/**
	 * The base and uri are joined with exactly one slash. For example, base "/lib" with "a.xml"
	 * gives "/lib/a.xml". With a null base the uri stays relative, and resolvePath starts from the
	 * context library.
	 */
	private static LibraryNode resolveRelative(String uri, XQueryContext context, XQueryStackTraceElementImpl curTrace) {
		if (!uri.startsWith("/")) {
			String baseUri = context.getEvalState().getBaseURI();
			if (baseUri != null) {
				if (!baseUri.endsWith("/")) {
					baseUri += "/";
				}
				uri = baseUri + uri;
			}
		}
		return resolvePath(uri, context, curTrace);
	}

}
