package xDB_9_0_1;

import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.XMLDTDDescription;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves the external entities, DTDs and XML Schemas a parse needs. In this order:
 * <ol>
 * <li>the DTD given to a DTD-only parse, which the wrapper document names by a reserved public
 * id;</li>
 * <li>the user's resource resolver (parameter resource-resolver);</li>
 * <li>unless minetra-ignore-catalog is set, the catalog: DTDs by public id, XML Schemas by
 * schema id;</li>
 * <li>the system id, made absolute against the document's own system id when the parser has no
 * base for it, as for a document read from a stream.</li>
 * </ol>
 */
public class CatalogEntityResolver implements XMLEntityResolver {

    /** The public id by which a DTD-only parse names the DTD it reads. */
    static final String SCHEMA_PARSE_PUBLIC_ID = "minetra:schemaparse356";

    /** Schema type of XML DTDs, as passed to a resource resolver. */
    private static final String DTD_TYPE = "http://www.w3.org/TR/REC-xml";

    /** Schema type of XML Schemas, as passed to a resource resolver. */
    private static final String XSD_TYPE = "http://www.w3.org/2001/XMLSchema";

    private final MinetraDomParser config;
    private final DomBuilder domBuilder;
    private final DtdBuilder dtdBuilder;
    private XMLInputSource inputSource;

    /**
     * @param config     the parser configuration
     * @param domBuilder the builder of the parsed document
     * @param dtdBuilder the builder of the stored DTDs, or null when DTDs are not stored
     */
    public CatalogEntityResolver(MinetraDomParser config, DomBuilder domBuilder, DtdBuilder dtdBuilder) {
        this.config = config;
        this.domBuilder = domBuilder;
        this.dtdBuilder = dtdBuilder;
    }

    /**
     * Sets the source of the current parse: the document itself, or for a DTD-only parse the DTD.
     */
    public void setInputSource(XMLInputSource inputSource) {
        this.inputSource = inputSource;
    }

    public XMLInputSource resolveEntity(XMLResourceIdentifier id) throws XNIException, IOException {
        String publicId = id.getPublicId();

        if (inputSource != null && SCHEMA_PARSE_PUBLIC_ID.equals(publicId)) {
            return inputSource;
        }

        XMLInputSource source = resolveByUser(id);
        if (source != null) {
            return source;
        }

        if (!config.getBoolean("minetra-ignore-catalog")) {
            source = resolveByCatalog(id);
            if (source != null) {
                return source;
            }
        }

        return resolveBySystemId(id);
    }

    /**
     * Asks the user's resource resolver, if one is set.
     */
    private XMLInputSource resolveByUser(XMLResourceIdentifier id) {
        Object resolver = config.getParameter("resource-resolver");
        if (!(resolver instanceof LSResourceResolver)) {
            return null;
        }
        String type = null;
        String namespace = null;
        if (id instanceof XSDDescription) {
            type = XSD_TYPE;
            namespace = ((XSDDescription) id).getTargetNamespace();
        } else if (id instanceof XMLDTDDescription || domBuilder.isInsideDtd()) {
            type = DTD_TYPE;
        }
        LSInput input = ((LSResourceResolver) resolver).resolveResource(type, namespace,
                id.getPublicId(), id.getLiteralSystemId(), id.getBaseSystemId());
        if (input == null) {
            return null;
        }
        XMLInputSource source = DomLsInput.toXMLInputSource(input);
        if (source.getSystemId() == null) {
            source.setSystemId(id.getExpandedSystemId());
        }
        if (source.getBaseSystemId() == null) {
            source.setBaseSystemId(id.getBaseSystemId());
        }
        return source;
    }

    /**
     * Looks the DTD or XML Schema up in the catalog, and reads the stored one.
     */
    private XMLInputSource resolveByCatalog(XMLResourceIdentifier id) {
        Catalog catalog = config.getCatalog();
        if (catalog == null) {
            return null;
        }
        if (id instanceof XSDDescription) {
            String schemaId = SchemaLocations.getSchemaId((XSDDescription) id);
            if (schemaId == null) {
                return null;
            }
            SchemaDocument schema = catalog.findSchema(schemaId, true);
            if (schema == null) {
                return null;
            }
            String text = new LSSerializerImpl().writeToString(schema);
            if (text == null) {
                return null;
            }
            return new XMLInputSource(id.getPublicId(), systemIdOf(id), id.getBaseSystemId(),
                    new StringReader(text), "UTF-16");
        }
        if (id instanceof XMLDTDDescription && id.getPublicId() != null) {
            SchemaDocument dtd = catalog.findDocument(id.getPublicId(), true);
            if (dtd == null) {
                return null;
            }
            if (dtdBuilder != null) {
                // The catalog already holds this DTD; the builder must not store a second copy.
                dtdBuilder.setExternalSubsetStored(dtd);
            }
            return new XMLInputSource(id.getPublicId(), systemIdOf(id), id.getBaseSystemId(),
                    new StringReader(NodeUtils.getDtd(dtd)), "UTF-16");
        }
        return null;
    }

    /**
     * Without a base from the parser, as for a document read from a stream, a relative system id
     * is resolved against the system id of the document's source.
     */
    private XMLInputSource resolveBySystemId(XMLResourceIdentifier id) throws IOException {
        String literal = id.getLiteralSystemId();
        if (literal == null || id.getBaseSystemId() != null || inputSource == null) {
            return null;
        }
        String base = inputSource.getSystemId() != null ? inputSource.getSystemId()
                : inputSource.getBaseSystemId();
        if (base == null) {
            return null;
        }
        String expanded = XMLEntityManager.expandSystemId(literal, base, false);
        return new XMLInputSource(id.getPublicId(), expanded, base);
    }

    private static String systemIdOf(XMLResourceIdentifier id) {
        return id.getExpandedSystemId() != null ? id.getExpandedSystemId() : id.getLiteralSystemId();
    }
}
