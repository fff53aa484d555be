package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryParseException;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * The schema types that a query can name: those of the schemas it imports (import schema). A
 * schema is loaded the first time one of its types is looked up, and kept in the registry of the
 * query's static context.
 */
public final class SchemaTypes {

    private final Map<String, List<String>> typeNamespaces;
    private final Map<String, XSModel> registry;
    private final List<URI> schemaLocations;
    private final String fileName;

    public SchemaTypes(Map<String, List<String>> typeNamespaces, Map<String, XSModel> registry,
            List<URI> schemaLocations, String fileName) {
        this.typeNamespaces = typeNamespaces;
        this.registry = registry;
        this.schemaLocations = schemaLocations;
        this.fileName = fileName;
    }

    /**
     * The type with the name in an imported schema, or null if there is none.
     */
    public XSTypeDefinition lookupType(QName name) {
        XSModel model = getModel(name.getNamespaceURI());
        if (model == null) {
            return null;
        }
        return model.getTypeDefinition(name.getLocalPart(), emptyToNull(name.getNamespaceURI()));
    }

    public XSTypeDefinition getSchemaType(QName name) {
        return lookupType(name);
    }

    private XSModel getModel(String namespace) {
        if (typeNamespaces == null || !typeNamespaces.containsKey(namespace)) {
            return null;
        }
        XSModel model = registry != null ? registry.get(namespace) : null;
        if (model == null) {
            model = load(namespace, typeNamespaces.get(namespace));
            if (model != null && registry != null) {
                registry.put(namespace, model);
            }
        }
        return model;
    }

    private XSModel load(String namespace, List<String> locations) {
        if (locations == null || locations.isEmpty()) {
            return null;
        }
        XSLoader loader = new XMLSchemaLoader();
        for (String location : locations) {
            String resolved = location;
            try {
                URI uri = new URI(location);
                if (!uri.isAbsolute() && schemaLocations != null) {
                    for (URI base : schemaLocations) {
                        if (base.resolve(uri).isAbsolute()) {
                            resolved = base.resolve(uri).toString();
                            break;
                        }
                    }
                }
            } catch (java.net.URISyntaxException e) {
                // the location is tried as given
            }
            XSModel model = loader.loadURI(resolved);
            if (model != null) {
                return model;
            }
        }
        throw new MinetraXQueryParseException(new XQueryStackTraceElementImpl(fileName), "XQST0059",
                "Cannot load the schema for namespace " + namespace);
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }
}
