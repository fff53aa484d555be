/*
 * Works with XML Schema location lists. It reduces URIs to their last path segment, which is the
 * id used for catalog lookups, splits and joins space-separated lists, and picks an id for a
 * schema description. resolveSchemaLocations finds or loads each listed schema through the catalog
 * and sorts the locations into noNamespaceSchemaLocation and schemaLocation values by target
 * namespace. getSchemaIds gathers the ids a stored document refers to, from its root element's xsi
 * attributes and from its own schema location.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSResourceResolver;

public final class SchemaLocations {
    private SchemaLocations() {
    }


    /**
     * Returns the text after the last '/', or the whole string when there is none, and null for
     * null. Example: "dir/sub/po.xsd" gives "po.xsd", and a trailing slash gives an empty string.
     */
    public static String getFileName(String uri) {

        if (uri != null) {

            int lastIndex = uri.lastIndexOf('/');

            return (lastIndex != -1) ? uri.substring(lastIndex + 1) : uri;
        }

        return null;
    }


    public static String[] getFileNames(String schemaLocation) {
        String[] fileNames;

        if (schemaLocation == null) {
            fileNames = new String[0];
        } else {
            // Splits on spaces only, so runs of spaces collapse while tabs and newlines stay
            // inside tokens. Example: "a/x.xsd  b/y.xsd" gives {"x.xsd", "y.xsd"}.
            StringTokenizer tokenizer = new StringTokenizer(schemaLocation, " ");

            int numTokens = tokenizer.countTokens();

            if (numTokens == 0) {
                fileNames = new String[0];
            } else {
                fileNames = new String[numTokens];

                for (int k = 0; k < numTokens; k++) {
                    fileNames[k] = getFileName(tokenizer.nextToken());
                }
            }
        }
        return fileNames;
    }


    /**
     * Joins the ids in iteration order with single spaces, advancing the iterator exactly size()
     * times. An empty collection gives null, not an empty string.
     */
    public static String joinSchemaIds(Collection<String> schemaIds) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> i = schemaIds.iterator();
        for (int k = 0; k < schemaIds.size(); k++) {
            if (k > 0) {
                sb.append(' ');
            }
            sb.append(i.next());
        }
        return (sb.length() > 0) ? sb.toString() : null;
    }


    /**
     * Prefers a non-empty public id unchanged. Otherwise it reduces the literal system id, or
     * failing that the first location hint, to its file name. Returns null when neither exists.
     */
    public static String getSchemaId(XSDDescription description) {
        String publicId = description.getPublicId();

        if (publicId != null && !publicId.equals("")) {
            return publicId;
        }

        String systemId = description.getLiteralSystemId();
        if (systemId == null && description.getLocationHints() != null) {
            systemId = description.getLocationHints()[0];
        }
        return getFileName(systemId);
    }


    /**
     * Treats schemaLocation as a plain list of locations, not namespace/location pairs, and
     * returns a two-element array. Index 0 lists the locations of schemas without a target
     * namespace, and index 1 lists "namespace location" pairs; either is null when empty. Schemas
     * that cannot be found or loaded are reported and left out. Example: for "a.xsd b.xsd" where
     * only b.xsd declares urn:x, the result is {"a.xsd", "urn:x b.xsd"}.
     */
    public static String[] resolveSchemaLocations(Catalog catalog, String schemaLocation, String baseURI, DomConfiguration config) {

        String[] locations = new String[2];
        StringBuilder noNamespaceLocation = null;
        StringBuilder namespaceLocation = null;

        if (schemaLocation != null) {

            DOMErrorHandler errorHandler = (DOMErrorHandler)config.getParameter("error-handler");

            StringTokenizer tokenizer = new StringTokenizer(schemaLocation, " ");

            while (tokenizer.hasMoreTokens()) {
                String completeSchemaId = tokenizer.nextToken();
                String schemaId = getFileName(completeSchemaId);
                SchemaDocument schemaDoc = catalog.findSchema(schemaId, true);

                String expandedSystemId = null;
                XMLInputSource is = null;

                // Only a schema missing from the catalog is loaded. A configured user resource
                // resolver supplies the input; otherwise the token is expanded against baseURI.
                if (schemaDoc == null) {

                    try {
                        if (config.getParameter("resource-resolver") != null) {
                            LSResourceResolver userEntityResolver = (LSResourceResolver)config.getParameter("resource-resolver");

                            is = DomLsInput.toXMLInputSource(userEntityResolver.resolveResource(null, null, null, completeSchemaId, baseURI));
                        } else {
                            expandedSystemId = XMLEntityManager.expandSystemId(completeSchemaId, baseURI, false);
                        }

                        // The loaded schema is kept in the catalog only when the catalog is not
                        // ignored and storing is enabled.
                        boolean storeInCatalog = (!config.getBoolean("minetra-ignore-catalog") && config.getBoolean("minetra-store-schema"));

                        schemaDoc = catalog.loadSchema(expandedSystemId, is, schemaId, storeInCatalog);

                        if (schemaDoc != null) {
                            if (storeInCatalog) {
                                catalog.addSchema(schemaDoc);
                            }
                        } else {

                            String message = "fileName \"" + schemaId + "\"";

                            MinetraException xe = new MinetraException(3021, message);

                            if (errorHandler == null) {
                                // This throw sits inside the try, so the catch below catches it
                                // and rethrows it wrapped with code 100.
                                throw xe;
                            }
                            errorHandler.handleError(new DomErrorImpl((short)2, message, null, xe, null, new DOMLocatorImpl(schemaLocation, 0, 0)));
                        }

                    } catch (Exception e) {

                        // Any failure while resolving or loading lands here, including the one
                        // thrown just above. With an error handler the token is reported and
                        // skipped; without one a MinetraException is thrown.
                        String message = "Unable to load schema with URL  \"" + schemaId + "\"";

                        if (errorHandler == null) {
                            throw new MinetraException(100, e, new Object[] { message });
                        }

                        errorHandler.handleError(new DomErrorImpl((short)2, message, null, e, null, new DOMLocatorImpl(schemaLocation, 0, 0)));
                    }
                }

                if (schemaDoc != null) {

                    String targetNamespace = schemaDoc.getTargetNamespace();

                    if (targetNamespace == null) {
                        if (noNamespaceLocation == null) {
                            noNamespaceLocation = new StringBuilder();
                        } else {
                            noNamespaceLocation.append(' ');
                        }
                        // The original token, not the reduced id, is written to the output.
                        noNamespaceLocation.append(completeSchemaId);

                        continue;
                    }

                    if (namespaceLocation == null) {
                        namespaceLocation = new StringBuilder();
                    } else {
                        namespaceLocation.append(' ');
                    }


                    namespaceLocation.append(targetNamespace);
                    namespaceLocation.append(' ');
                    namespaceLocation.append(completeSchemaId);
                }
            }
        }

        if (noNamespaceLocation != null) {
            locations[0] = noNamespaceLocation.toString();
        }

        if (namespaceLocation != null) {
            locations[1] = namespaceLocation.toString();
        }

        return locations;
    }


    /**
     * Keys the ids by target namespace, with null for no namespace, so a later entry for the same
     * namespace replaces an earlier one. The returned values come from a HashMap and have no
     * defined order.
     */
    public static Collection<String> getSchemaIds(StoredDocument document) {

        HashMap<String, String> ids = new HashMap<String, String>();
        ElementNode elem = document.getDocumentElement();

        StringTokenizer tokenizer = null;

        if (elem != null) {

            String[] values = getSchemaLocationAttributes(elem);

            if (values[0] != null) {
                // The whole noNamespaceSchemaLocation value is reduced as one URI; it is not split
                // into tokens.
                ids.put(null, getFileName(values[0]));
            }

            if (values[1] != null) {
                tokenizer = new StringTokenizer(values[1], " ");

                while (tokenizer.hasMoreTokens()) {

                    String uri = tokenizer.nextToken();

                    // schemaLocation must hold namespace/location pairs, so an odd token count
                    // fails on the last namespace.
                    if (!tokenizer.hasMoreTokens()) {
                        throw new MinetraException(3022, "use noNamespaceSchemaLocation attribute when declaring location without namespace");
                    }

                    ids.put(uri, getFileName(tokenizer.nextToken()));
                }
            }
        }

        String schemaLocation = document.getSchemaLocation();

        // The document's own schema location is consulted only when the document belongs to a
        // library.
        if (schemaLocation != null && document.getOwnerLibrary() != null) {

            tokenizer = new StringTokenizer(schemaLocation, " ");

            while (tokenizer.hasMoreTokens()) {
                String completeId = tokenizer.nextToken();

                String schemaId = getFileName(completeId);

                Catalog catalog = document.getSchemaCatalog();



                SchemaDocument schemaDoc = catalog.findSchema(schemaId, true);

                if (schemaDoc == null) {
                    try {
                        schemaDoc = catalog.loadSchema(completeId, null, schemaId, false);
                    }
                    catch (Exception e) {
                        // an unloadable schema is recorded under a placeholder key below
                    }
                }

                if (schemaDoc == null) {

                    // The map size only grows, so each placeholder key gets a distinct number and
                    // unloadable schemas do not overwrite one another.
                    ids.put("minetra.unknown.uri" + ids.size(), schemaId);

                    continue;
                }

                ids.put(schemaDoc.getTargetNamespace(), schemaId);
            }
        }

        return ids.values();
    }


    /**
     * getAttributeNS returns an empty string for a missing attribute, so absent and empty values
     * both become null. Index 0 holds noNamespaceSchemaLocation and index 1 holds schemaLocation.
     */
    public static String[] getSchemaLocationAttributes(Element elem) {
        String value0 = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation");
        if (value0.length() == 0) {
            value0 = null;
        }
        String value1 = elem.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
        if (value1.length() == 0) {
            value1 = null;
        }

        return new String[] { value0, value1 };
    }
}
