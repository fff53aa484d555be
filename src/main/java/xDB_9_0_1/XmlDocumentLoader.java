package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.parsers.XIncludeAwareParserConfiguration;
import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.parsers.XMLParser;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loads an XML document. This class implements the parsing and loading of XML documents.
 * <p> XML source documents can be specified in a variety of ways.
 * You can specify all paramters of the parser using a <code>XMLInputSource</code>,
 * or configure the document source using a <code>URL</code>.
 * </p>
 * <p> To change default parser settings, supply an <code>MinetraDomParser</code> object
 * to the <code>XmlDocumentLoader</code> constructor.
 */
public class XmlDocumentLoader

{
    private final MinetraDomImplementation domImpl;
    private XMLParser parser;
    private XMLParserConfiguration parserConfig;
    private DomBuilder contentHandler;
    private DtdBuilder dtdHandler;
    private final MinetraDomParser config;
    private StoredDocument document;


    /**
     * Constructs a document loader for the given DOMImplementation.
     *
     * @param domImpl The <code>MinetraDomImplementation</code> which will be used to create the documents
     */
    public XmlDocumentLoader(MinetraDomImplementation domImpl) {
        this(domImpl, new MinetraDomParser(domImpl));
    }

    /**
     * Constructs a document loader with custom parser configuration.
     *
     * @param domImpl The <code>MinetraDomImplementation</code> which will be used to create the
     *                documents
     * @param config  The <code>MinetraDomParser</code> which will be used for configuration
     */
    public XmlDocumentLoader(MinetraDomImplementation domImpl, MinetraDomParser config) {
        this.domImpl = domImpl;
        this.config = config;
    }

    /**
     * Sets the document. The next document reference will load the document content into this
     * document.
     *
     * @param document the document to load the content into.
     */
    public void setDocument(StoredDocument document) {
        this.document = document;
    }

    /**
     * Parse stream with options specified.
     *
     * @param documentURI the URI of the document which is being loaded
     * @param source      the stream to read the document from.
     * @param options     the options to use.
     * @throws SAXException if a sax-error occurs.
     */
    public StoredDocument parseWithOptions(URL documentURI, XMLInputSource source, int options) throws SAXException {
        // Bits 1 and 0x20 switch their feature off when set. The other bits switch theirs on.
        // Example: options 0x0002 gives validate and entities true, namespaces true, and
        // whitespace, catalog-ignore and psvi false.
        config.setParameter("validate", (options & 1) == 0);
        config.setParameter("namespaces", (options & 2) != 0);
        config.setParameter("element-content-whitespace", (options & 4) != 0);
        config.setParameter("minetra-ignore-catalog", (options & 0x0010) != 0);
        config.setParameter("entities", (options & 0x0020) == 0);
        config.setParameter("minetra-psvi", (options & 0x0040) != 0);
        return parseDocument(documentURI, source);
    }

    /**
     * Parse document from specified stream
     *
     * @param url    the URL to read the document from, or <code>null</code> to use the source.
     * @param source the stream to read the document from.
     * @throws SAXException if a sax-error occurs.
     */
    public StoredDocument parseDocument(URL url, XMLInputSource source) throws SAXException {
        // try if the url is usable
        if (url != null) {
            // The stream is opened and closed only to fail early with error 902. The parser opens
            // the URL again itself through its system id.
            try {
                InputStream is = url.openStream();
                is.close();
            } catch (IOException ioe) {
                throw new MinetraException(902, ioe, new Object[]{url});
            }
        }
        boolean dtdOnly = false;
        // When url is null, source must be non-null because its system id becomes the base URI.
        String baseURI = url == null ? source.getSystemId() : url.toString();
        configureParser(dtdOnly, baseURI);
        parseSource(url, source, dtdOnly);


        // contentHandler is the handler built by the configureParser call above, so configuration
        // must come before parsing.
        StoredDocument document = contentHandler.getDocument();

        DocumentTypeNode docType = document.getDoctype();
        // dtdHandler is created only when minetra-store-schema is true in configureParser, and
        // storeSchemaSubsets uses it, so this check must agree with that one.
        if (config.getBoolean("minetra-store-schema")) {
            // This must run before setPublicId below, because it may generate a public id and hand
            // it to contentHandler.
            SchemaDocument internalSubset = storeSchemaSubsets(document);
            docType = document.getDoctype();
            if (docType != null) {
                docType.setPublicId(contentHandler.getPublicId());
                if (internalSubset != null) {
                    docType.setInternalSubset(internalSubset);
                }
            }
        }
        config.applyConfig(document.getDomConfig());

        // determine schema type      
        String schemaType = (String) config.getParameter("schema-type");
        // A DOCTYPE selects the XML DTD type. Any schema location overrides that with XML Schema
        // because it is checked second. With neither, the type stays null.
        if (schemaType == null) {
            if (docType != null) {
                schemaType = "http://www.w3.org/TR/REC-xml";
            }
            String[] schemaLocs = SchemaLocations.getSchemaLocationAttributes(document.getDocumentElement());
            if (document.getSchemaLocation() != null ||
                    schemaLocs[0] != null || schemaLocs[1] != null) {
                schemaType = "http://www.w3.org/2001/XMLSchema";
            }
        }
        document.getDomConfig().setParameter("schema-type", schemaType);
        return document;
    }

    /**
     * Parse a DTD.
     *
     * @param dtdSource the stream to use as input. This can be <code>null</code>
     * @param url       the URL of the DTD as specified in the XML document.
     * @return the loaded DTD document.
     * @throws SAXException if an error occurs during parsing.
     */
    public SchemaDocument parseDtd(String url, XMLInputSource dtdSource)

            throws SAXException {
        SchemaDocument dtdDoc = null;

        // Both settings stay on the shared config after this call, so later parses through the
        // same config see them.
        boolean dtdOnly = true;
        config.setParameter("minetra-store-schema", true);
        config.setParameter("validate", true);
        configureParser(dtdOnly, null);
        if (dtdSource != null) {
            // The resolver gets dtdSource before parsing, so the PUBLIC id in the wrapper below
            // resolves to it.
            CatalogEntityResolver entityResolver = (CatalogEntityResolver) parserConfig.getEntityResolver();
            entityResolver.setInputSource(dtdSource);
        }
        // A minimal wrapper document whose DOCTYPE refers to the DTD makes the parser load it. Its
        // root is declared EMPTY so the wrapper itself validates.
        StringBuilder fake = new StringBuilder();
        fake.append("<?xml version=\"1.0\"?>\n");
        fake.append("<!DOCTYPE FakeUniqueRoot356 ");
        if (dtdSource == null) {
            fake.append("SYSTEM \"");
            fake.append(url);
            fake.append('\"');
        } else {
            fake.append("PUBLIC \"");
            fake.append("minetra:schemaparse356");
            fake.append("\" \"\"");
        }
        fake.append("[\n");
        fake.append("<!ELEMENT FakeUniqueRoot356 EMPTY>\n");
        fake.append("]>\n");
        fake.append("<FakeUniqueRoot356></FakeUniqueRoot356>\n");
        XMLInputSource source = new XMLInputSource(null, null, null,
                new StringReader(fake.toString()), null);
        // With url null and dtdOnly true, parseSource keeps the input source set on the resolver
        // above.
        parseSource(null, source, dtdOnly);
        StoredDocument document = contentHandler.getDocument();
        if (document != null) {
            // Only the external subset is returned. The wrapper's content and its internal subset
            // are discarded.
            clearDocumentChildren();
            if (dtdHandler != null) {
                dtdDoc = dtdHandler.getExternalSubset();
                SchemaDocument internalSubset = dtdHandler.getInternalSubset();
                if (internalSubset != null) {
                    internalSubset.delete();
                }
            }
        }
        return dtdDoc;
    }

    private void configureParser(boolean dtdOnly, String baseURI) throws SAXException {
        // Every call builds a new configuration, parser and content handler, replacing those from
        // the previous parse.
        // The XInclude-aware subclass of the XML 1.1 configuration (XInclude stays off): the base
        // class leaves its scanners without a symbol table when the parse does not validate.
        parserConfig = new XIncludeAwareParserConfiguration();
        parserConfig.addRecognizedFeatures(new String[]{"http://xml.org/sax/features/namespace-prefixes"});
        parserConfig.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        if (!config.getBoolean("namespaces")) {
            parserConfig.setFeature("http://xml.org/sax/features/namespaces", false);
        }
        if (config.getBoolean("minetra-character-references")) {
            parserConfig.setFeature("http://apache.org/xml/features/scanner/notify-char-refs", true);
        }
        if (config.getBoolean("minetra-predefined-entities")) {
            parserConfig.setFeature("http://apache.org/xml/features/scanner/notify-builtin-refs", true);
        }
        boolean validate = config.getBoolean("validate");
        boolean validateIfSchema = config.getBoolean("validate-if-schema");
        if (validate || validateIfSchema) {
            Object schemaLanguage = config.getParameter("schema-type");
            // validate-if-schema takes precedence, so only dynamic validation is enabled when both
            // are set.
            if (validateIfSchema) {
                parserConfig.setFeature("http://apache.org/xml/features/validation/dynamic", true);
            } else if (validate) {
                parserConfig.setFeature("http://xml.org/sax/features/validation", true);
            }
            // A null schema type counts as XML Schema for validation.
            if (schemaLanguage == null || schemaLanguage.equals("http://www.w3.org/2001/XMLSchema")) {
                parserConfig.setFeature("http://apache.org/xml/features/validation/schema", true);
                if (!config.getBoolean("datatype-normalization")) {
                    parserConfig.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", false);
                }
                if (schemaLanguage != null) {
                    parserConfig.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", schemaLanguage);
                }
            }
            String schemaLocation = config.getSchemaLocation();

            if (schemaLocation != null) {
                String[] schemaLocations = SchemaLocations.resolveSchemaLocations(getCatalog(), schemaLocation, baseURI, config);
                if (schemaLocations[0] != null) {
                    parserConfig.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schemaLocations[0]);
                }
                if (schemaLocations[1] != null) {
                    parserConfig.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", schemaLocations[1]);
                }
            }
        }

        parser = new XMLDocumentParser(parserConfig);
        contentHandler = new DomBuilder(domImpl, config);
        // After setDocument, the parsed content goes into that document instead of a new one.
        if (document != null) {
            contentHandler.setDocument(document);
        }
        parserConfig.setDocumentHandler(contentHandler);
        ParserErrorHandler errorHandler = new ParserErrorHandler((DOMErrorHandler) config.getParameter("error-handler"));
        parserConfig.setErrorHandler(errorHandler);
        contentHandler.setErrorHandler(errorHandler);


        dtdHandler = null;
        if (config.getBoolean("minetra-store-schema")) {
            dtdHandler = new DtdBuilder(domImpl, contentHandler, config);
            if (config.getBoolean("minetra-store-schema-only-internal-subset")) {
                dtdHandler.setInternalSubsetOnly();
            } else if (!dtdOnly) {
                // The catalog's grammar pool is used only for full document parses that store both
                // subsets.
                parserConfig.setProperty("http://apache.org/xml/properties/internal/grammar-pool",
                        getCatalog().getGrammarPool());
            }
            parserConfig.setDTDHandler(dtdHandler);
            contentHandler.setDtdHandler(dtdHandler);
        }

        // we now set the entity resolver to use our catalog
        CatalogEntityResolver entityResolver = new CatalogEntityResolver(config, contentHandler, dtdHandler);
        parserConfig.setEntityResolver(entityResolver);
    }

    private Catalog getCatalog() {
        return config.getCatalog();
    }


    private void parseSource(URL url, XMLInputSource source, boolean dtdOnly) throws SAXException {
        ParserErrorHandler errorHandler = (ParserErrorHandler) parserConfig.getErrorHandler();
        try {
            if (url == null) {
                if (!dtdOnly) {
                    CatalogEntityResolver entityResolver = (CatalogEntityResolver) parserConfig.getEntityResolver();
                    entityResolver.setInputSource(source);
                }
            } else {
                // With a URL, the source argument is replaced by one that names only the URL.
                // Without a URL and outside DTD parsing, the resolver also gets the source.
                source = new XMLInputSource(null, url.toString(), null);
            }

            parser.parse(source);
        } catch (IOException ioe) {
            // Partially built content is cleared before the error is rethrown.
            StoredDocument document = contentHandler.getDocument();
            if (document != null) {
                resetAfterError();
            }
            int errorCode = 900;
            if (ioe instanceof FileNotFoundException) {
                errorCode = 902;
            }
            throw new MinetraException(errorCode, ioe, new Object[]{""});
        } catch (XNIException xe) {
            StoredDocument document = contentHandler.getDocument();
            if (document != null) {
                resetAfterError();
            }
            // A wrapped runtime exception is rethrown unchanged. A checked one becomes error 900.
            // No wrapped exception gives a ParserException.
            Exception caughtException = xe.getException();
            if (caughtException == null) {
                throw new ParserException(xe);
            } else {
                if (caughtException instanceof RuntimeException) {
                    throw (RuntimeException) caughtException;
                }
                throw new MinetraException(900, caughtException, new Object[]{caughtException.getMessage()});
            }
        }
        // Fatal errors always count; plain errors count only when validating. With a
        // caller-supplied error handler nothing is thrown and the document is returned.
        if (errorHandler.getFatalErrorCount() > 0
                || (config.getBoolean("validate")
                || config.getBoolean("validate-if-schema"))
                && errorHandler.getErrorCount() > 0) {
            if (config.getParameter("error-handler") == null) {
                StoredDocument document = contentHandler.getDocument();
                if (document != null) {
                    resetAfterError();
                }
                throw new MinetraException(900, errorHandler.getErrors());
            }
        }
    }

    private SchemaDocument storeSchemaSubsets(StoredDocument resultDocument) throws SAXException {
        String publicId = contentHandler.getPublicId();
        String systemId = contentHandler.getSystemId();
        SchemaDocument internalSubset = dtdHandler.getInternalSubset();
        SchemaDocument externalSubset = dtdHandler.getExternalSubset();
        // An empty internal subset is deleted. An empty external subset is only ignored.
        if (internalSubset != null && internalSubset.isEmpty()) {
            internalSubset.delete();
            internalSubset = null;
        }
        if (externalSubset != null && externalSubset.isEmpty()) {
            externalSubset = null;
        }
        Catalog catalog = getCatalog();
        // The external subset enters the catalog only if no catalog document has this public id. A
        // missing id is generated and written back to contentHandler.
        if (catalog.findDocument(publicId, true) == null) {
            if (externalSubset != null) {
                if (publicId == null) {
                    publicId = externalSubset.createPublicId();
                    contentHandler.setPublicId(publicId);
                }
                catalog.addDocument(externalSubset);
                externalSubset.setPublicId(publicId);
                externalSubset.setSystemId(systemId);
            }
        }
        return internalSubset;
    }

    private void resetAfterError() {
        clearDocumentChildren();
        releaseDtd();
    }

    private void clearDocumentChildren() {
        if (contentHandler != null)

        {
            StoredDocument parsedDocument = contentHandler.getDocument();
            // Children are removed only when loading into a document given through setDocument.
            if (parsedDocument != null && document != null) {
                while (parsedDocument.getFirstChildImpl() != null) {
                    parsedDocument.removeChildImpl(parsedDocument.getFirstChildImpl());
                }
            }
        }
    }

    private void releaseDtd() {
        if (dtdHandler != null) {
            SchemaDocument dtdDocument = dtdHandler.getInternalSubset();
            if (dtdDocument != null) {
                dtdDocument.delete();
            }
        }
    }


}
