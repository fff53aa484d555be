/*
 * Defines the XML-bound view of a database element: a name plus an ordered run of segment
 * children, each a SegmentType. The nested Factory either creates an empty instance or reads one
 * from a string, file, URL, byte or character stream, StAX reader, DOM node or XMLInputStream. It
 * does so by handing the request, together with the schema type held in the type constant, to the
 * context type loader. Callers then read and edit the segments and the name through the accessors.
 * The x-prefixed name accessors exchange the schema-typed XmlString instead of a plain Java
 * String.
 */
package com.minetra.kernel.schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlString;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

/**
 * Instances are XmlObject views, so beyond the accessors declared here they also support the
 * library's general operations, such as validation, saving and cursors.
 */
public interface DatabaseType extends XmlObject {
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory {
        /**
         * Creates an empty database element with default options; it makes the same loader call as
         * the overload below, with null options.
         */
        public static com.minetra.kernel.schema.DatabaseType newInstance() {
            // The context type loader is fetched on every call, so the thread context class loader
            // in effect at call time decides which type system builds the object. The type
            // constant, by contrast, was resolved once through this interface's own class loader.
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .newInstance(com.minetra.kernel.schema.DatabaseType.type, null);
        }

        /**
         * Options are handed to the loader unchanged; null gives the same result as the
         * no-argument form.
         */
        public static com.minetra.kernel.schema.DatabaseType newInstance(XmlOptions options) {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .newInstance(com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * Parses the XML text in a
         * string.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(String xmlAsString) throws XmlException {
            // Reads the whole string as XML and asks the loader for an instance of the type
            // constant's type; malformed text ends in XmlException.
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(xmlAsString, com.minetra.kernel.schema.DatabaseType.type, null);
        }

        /**
         * The cast on the result relies on the loader returning an object of the requested type;
         * the options only adjust how the text is read.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(String xmlAsString, XmlOptions options)
                throws XmlException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(xmlAsString, com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * Parses the XML file.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(File file) throws XmlException, IOException {
            // The loader opens and reads the file itself, so read failures arrive as IOException
            // and bad content as XmlException.
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(file, com.minetra.kernel.schema.DatabaseType.type, null);
        }

        public static com.minetra.kernel.schema.DatabaseType parse(File file, XmlOptions options) throws XmlException,
                IOException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(file, com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * The loader fetches the content from the URL, so network or resource access failures
         * reach the caller as IOException.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(URL u) throws XmlException, IOException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(u, com.minetra.kernel.schema.DatabaseType.type, null);
        }

        public static com.minetra.kernel.schema.DatabaseType parse(URL u, XmlOptions options) throws XmlException,
                IOException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(u, com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * Nothing in this method closes the stream; the bytes are decoded by the parser, which
         * takes the encoding from the XML itself.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(InputStream is) throws XmlException, IOException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(is, com.minetra.kernel.schema.DatabaseType.type, null);
        }

        public static com.minetra.kernel.schema.DatabaseType parse(InputStream is, XmlOptions options)
                throws XmlException, IOException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(is, com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * Characters from a Reader are already decoded, so any encoding named in the XML
         * declaration plays no part in reading them.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(Reader r) throws XmlException, IOException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(r, com.minetra.kernel.schema.DatabaseType.type, null);
        }

        public static com.minetra.kernel.schema.DatabaseType parse(Reader r, XmlOptions options) throws XmlException,
                IOException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(r, com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * No file or URL is opened by this overload, so it declares only XmlException and not
         * IOException.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(XMLStreamReader sr) throws XmlException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(sr, com.minetra.kernel.schema.DatabaseType.type, null);
        }

        public static com.minetra.kernel.schema.DatabaseType parse(XMLStreamReader sr, XmlOptions options)
                throws XmlException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(sr, com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * Takes an already built DOM node as the source instead of raw text.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(Node node) throws XmlException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(node, com.minetra.kernel.schema.DatabaseType.type, null);
        }

        public static com.minetra.kernel.schema.DatabaseType parse(Node node, XmlOptions options) throws XmlException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(node, com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * Uses the library's own XMLInputStream event API, so problems in the stream surface as
         * XMLStreamException.
         */
        public static com.minetra.kernel.schema.DatabaseType parse(XMLInputStream xis) throws XmlException,
                XMLStreamException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(xis, com.minetra.kernel.schema.DatabaseType.type, null);
        }

        public static com.minetra.kernel.schema.DatabaseType parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return (com.minetra.kernel.schema.DatabaseType) XmlBeans.getContextTypeLoader()
                    .parse(xis, com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * Returns a stream rather than a parsed object: events pulled through the result are
         * checked against this type as they pass, and the caller still drives the reading.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis) throws XmlException,
                XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    com.minetra.kernel.schema.DatabaseType.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis,
                    com.minetra.kernel.schema.DatabaseType.type, options);
        }

        /**
         * The private constructor keeps Factory a holder of static methods only.
         */
        private Factory() { } // No instance of this class allowed
    }

    /**
     * The segment accessors follow the repeated-element pattern: a list form, whole-array get and
     * set, and zero-based indexed get, set, insert and remove. sizeOfSegmentArray gives the count
     * that bounds the valid indexes.
     */
    public List<SegmentType> getSegmentList();

    public SegmentType[] getSegmentArray();

    public SegmentType getSegmentArray(int i);

    public int sizeOfSegmentArray();

    public void setSegmentArray(SegmentType[] x);

    public void setSegmentArray(int i, SegmentType x);

    /**
     * Creates an empty segment at position i and returns it so the caller can fill it in;
     * addNewSegment below appends at the end instead.
     */
    public SegmentType insertNewSegment(int i);

    public SegmentType addNewSegment();

    /**
     * Later segments move down one place after a removal, so a loop that removes by index should
     * run from the highest index downward.
     */
    public void removeSegment(int i);

    /**
     * Gets the name
     */
    public String getName();

    /**
     * Gets (as xml) the name
     */
    public XmlString xgetName();

    /**
     * Sets the name
     */
    public void setName(String name);

    /**
     * Sets (as xml) the name
     */
    public void xsetName(XmlString name);

    /**
     * Resolved once, when the interface is initialized. The type system is located by name through
     * this interface's class loader, and the handle selects this type within it. Every Factory
     * method passes this value to the loader as the expected type.
     */
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(
            DatabaseType.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.s8C3711AD96CF010A41A2F055BE164F9A").resolveHandle("databasetype3c83type");
}
