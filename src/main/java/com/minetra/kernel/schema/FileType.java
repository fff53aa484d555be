/*
 * Defines the XML-bound view of a file entry that carries two values: a path held as an xs:anyURI
 * and a numeric id held as an xs:int. Factory builds empty instances or reads one from any of the
 * supported sources by passing the request, with the type constant, to the context type loader.
 * The caller then reads or changes the path and id through the accessors. The plain accessors
 * trade Java String and int values, while the x-prefixed ones trade the schema-typed XmlAnyURI and
 * XmlInt objects.
 */
package com.minetra.kernel.schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlAnyURI;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

/**
 * getId returns a primitive int, so it can never return null; where the XML value object itself is
 * needed, use the XmlInt from xgetId instead.
 */
public interface FileType extends XmlObject {
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory {
        /**
         * Starts an empty file entry; the path and id are then filled in through the setters.
         */
        public static com.minetra.kernel.schema.FileType newInstance() {
            // Each call fetches the context type loader afresh, so the object comes from the type
            // system visible to the calling thread's context class loader.
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .newInstance(com.minetra.kernel.schema.FileType.type, null);
        }

        /**
         * Works like the no-argument form but forwards the caller's options to the loader; passing
         * null gives the default behaviour.
         */
        public static com.minetra.kernel.schema.FileType newInstance(XmlOptions options) {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .newInstance(com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * Parses the XML text in a
         * string.
         */
        public static com.minetra.kernel.schema.FileType parse(String xmlAsString) throws XmlException {
            // Reads the string as a complete XML text and returns it typed as this interface;
            // unparseable text ends in XmlException.
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(xmlAsString, com.minetra.kernel.schema.FileType.type, null);
        }

        /**
         * The same string parse, with the caller's options passed through to the loader unchanged.
         */
        public static com.minetra.kernel.schema.FileType parse(String xmlAsString, XmlOptions options)
                throws XmlException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(xmlAsString, com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * Parses the XML file.
         */
        public static com.minetra.kernel.schema.FileType parse(File file) throws XmlException, IOException {
            // The loader opens and reads the file itself, so read failures raise IOException and
            // content errors raise XmlException.
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(file, com.minetra.kernel.schema.FileType.type, null);
        }

        /**
         * Like the file overload above, but with caller options; null here matches the
         * single-argument form.
         */
        public static com.minetra.kernel.schema.FileType parse(File file, XmlOptions options) throws XmlException,
                IOException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(file, com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * Fetches the XML from the URL, so network or resource errors reach the caller as
         * IOException.
         */
        public static com.minetra.kernel.schema.FileType parse(URL u) throws XmlException, IOException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(u, com.minetra.kernel.schema.FileType.type, null);
        }

        public static com.minetra.kernel.schema.FileType parse(URL u, XmlOptions options) throws XmlException,
                IOException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(u, com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * The parser decodes the bytes, so the character encoding comes from the XML itself rather
         * than from the caller; this method does not close the stream.
         */
        public static com.minetra.kernel.schema.FileType parse(InputStream is) throws XmlException, IOException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(is, com.minetra.kernel.schema.FileType.type, null);
        }

        public static com.minetra.kernel.schema.FileType parse(InputStream is, XmlOptions options) throws XmlException,
                IOException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(is, com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * Characters from a Reader are already decoded, so any encoding named in the XML
         * declaration plays no part here.
         */
        public static com.minetra.kernel.schema.FileType parse(Reader r) throws XmlException, IOException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(r, com.minetra.kernel.schema.FileType.type, null);
        }

        public static com.minetra.kernel.schema.FileType parse(Reader r, XmlOptions options) throws XmlException,
                IOException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(r, com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * Builds the entry from a StAX reader; only XmlException is declared, since nothing is
         * opened here.
         */
        public static com.minetra.kernel.schema.FileType parse(XMLStreamReader sr) throws XmlException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(sr, com.minetra.kernel.schema.FileType.type, null);
        }

        public static com.minetra.kernel.schema.FileType parse(XMLStreamReader sr, XmlOptions options)
                throws XmlException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(sr, com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * Takes an already built DOM node as the source.
         */
        public static com.minetra.kernel.schema.FileType parse(Node node) throws XmlException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(node, com.minetra.kernel.schema.FileType.type, null);
        }

        public static com.minetra.kernel.schema.FileType parse(Node node, XmlOptions options) throws XmlException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(node, com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * Uses the library's own XMLInputStream event API, so stream problems surface as
         * XMLStreamException.
         */
        public static com.minetra.kernel.schema.FileType parse(XMLInputStream xis) throws XmlException,
                XMLStreamException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(xis, com.minetra.kernel.schema.FileType.type, null);
        }

        public static com.minetra.kernel.schema.FileType parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return (com.minetra.kernel.schema.FileType) XmlBeans.getContextTypeLoader()
                    .parse(xis, com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * Returns a stream instead of an object: events pulled through it are validated against
         * this type as they pass, so the caller still drives the reading.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis) throws XmlException,
                XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    com.minetra.kernel.schema.FileType.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    com.minetra.kernel.schema.FileType.type, options);
        }

        /**
         * The private constructor means Factory cannot be instantiated from outside; it only
         * groups static methods.
         */
        private Factory() { } // No instance of this class allowed
    }

    /**
     * Gets the path
     */
    public String getPath();

    /**
     * Gets (as xml) the path
     */
    public XmlAnyURI xgetPath();

    /**
     * Sets the path
     */
    public void setPath(String path);

    /**
     * Sets (as xml) the path
     */
    public void xsetPath(XmlAnyURI path);

    /**
     * Gets the id
     */
    public int getId();

    /**
     * Gets (as xml) the id
     */
    public XmlInt xgetId();

    /**
     * Sets the id
     */
    public void setId(int id);

    /**
     * Sets (as xml) the id
     */
    public void xsetId(XmlInt id);

    /**
     * Looked up once at interface initialization, from the type system named here and found
     * through this interface's class loader. The handle selects the file type within that system,
     * and all Factory calls pass it as the expected type.
     */
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(
            FileType.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.s8C3711AD96CF010A41A2F055BE164F9A").resolveHandle("filetype64a2type");
}
