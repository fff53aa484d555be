/*
 * Defines the XML-bound view of a replicator entry whose only value is a textual id, held as an
 * xs:string. Factory creates blank entries or parses one from a string, file, URL, byte or
 * character stream, StAX reader, DOM node or XMLInputStream. It does so by forwarding each request
 * and the type constant to the context type loader. The id is then read or written either as a
 * Java String or, through xgetId and xsetId, as an XmlString.
 */
package com.minetra.kernel.schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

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
 * The id here is a string, unlike the int id of the file entry type in the same package, so the
 * two id types cannot be assigned to each other directly.
 */
public interface ReplicatorType extends XmlObject
{
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Gives a blank replicator entry whose id is set afterwards through setId or xsetId.
         */
        public static com.minetra.kernel.schema.ReplicatorType newInstance() {
          // The context type loader is looked up on each call, tying the result to the calling
          // thread's context class loader.
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().newInstance( com.minetra.kernel.schema.ReplicatorType.type, null );
        }
        
        /**
         * The options reach the loader unchanged; null matches the no-argument form.
         */
        public static com.minetra.kernel.schema.ReplicatorType newInstance( XmlOptions options ) {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().newInstance( com.minetra.kernel.schema.ReplicatorType.type, options );
        }
        
        /**
         * Treats the string as a complete XML text and returns it typed as this interface;
         * XmlException signals text that cannot be parsed.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( String xmlAsString ) throws XmlException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.minetra.kernel.schema.ReplicatorType.type, null );
        }

        /**
         * The same string parse, with caller-supplied options.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( String xmlAsString, XmlOptions options ) throws XmlException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.minetra.kernel.schema.ReplicatorType.type, options );
        }
        
        /**
         * The file is opened and read by the loader, so I/O trouble shows up as IOException and
         * invalid XML as XmlException.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( File file ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( file, com.minetra.kernel.schema.ReplicatorType.type, null );
        }

        public static com.minetra.kernel.schema.ReplicatorType parse( File file, XmlOptions options ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( file, com.minetra.kernel.schema.ReplicatorType.type, options );
        }
        
        /**
         * The loader retrieves the document from the URL, so retrieval failures appear as
         * IOException.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( URL u ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( u, com.minetra.kernel.schema.ReplicatorType.type, null );
        }

        public static com.minetra.kernel.schema.ReplicatorType parse( URL u, XmlOptions options ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( u, com.minetra.kernel.schema.ReplicatorType.type, options );
        }
        
        /**
         * The parser decodes the bytes according to the XML's own encoding information; the stream
         * is not closed by this method.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( InputStream is ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( is, com.minetra.kernel.schema.ReplicatorType.type, null );
        }
        
        public static com.minetra.kernel.schema.ReplicatorType parse( InputStream is, XmlOptions options ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( is, com.minetra.kernel.schema.ReplicatorType.type, options );
        }
        
        /**
         * A Reader hands over already decoded characters, so any encoding named in the XML
         * declaration does not apply.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( Reader r ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( r, com.minetra.kernel.schema.ReplicatorType.type, null );
        }

        public static com.minetra.kernel.schema.ReplicatorType parse( Reader r, XmlOptions options ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( r, com.minetra.kernel.schema.ReplicatorType.type, options );
        }

        /**
         * Nothing is opened by this overload, so it declares XmlException only.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( XMLStreamReader sr ) throws XmlException {
            return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( sr, com.minetra.kernel.schema.ReplicatorType.type, null );
        }

        public static com.minetra.kernel.schema.ReplicatorType parse( XMLStreamReader sr, XmlOptions options ) throws XmlException {
            return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( sr, com.minetra.kernel.schema.ReplicatorType.type, options );
        }

        /**
         * Accepts an existing DOM node as the source in place of text.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( Node node ) throws XmlException {
            return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( node, com.minetra.kernel.schema.ReplicatorType.type, null );
        }

        public static com.minetra.kernel.schema.ReplicatorType parse( Node node, XmlOptions options ) throws XmlException {
            return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( node, com.minetra.kernel.schema.ReplicatorType.type, options );
        }
        
        /**
         * Source is the library's XMLInputStream event API, whose faults arrive as
         * XMLStreamException.
         */
        public static com.minetra.kernel.schema.ReplicatorType parse( XMLInputStream xis ) throws XmlException, XMLStreamException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( xis, com.minetra.kernel.schema.ReplicatorType.type, null );
        }

        public static com.minetra.kernel.schema.ReplicatorType parse( XMLInputStream xis, XmlOptions options ) throws XmlException, XMLStreamException {
          return (com.minetra.kernel.schema.ReplicatorType) XmlBeans.getContextTypeLoader().parse( xis, com.minetra.kernel.schema.ReplicatorType.type, options );
        }
        
        /**
         * Yields a stream, not an entry: reading events through it checks them against this type,
         * while the caller keeps control of the reading.
         */
        public static XMLInputStream newValidatingXMLInputStream( XMLInputStream xis ) throws XmlException, XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.minetra.kernel.schema.ReplicatorType.type, null );
        }

        public static XMLInputStream newValidatingXMLInputStream( XMLInputStream xis, XmlOptions options ) throws XmlException, XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.minetra.kernel.schema.ReplicatorType.type, options );
        }
        
        /**
         * The private constructor prevents Factory from being instantiated from outside; only its
         * static methods are meant for use.
         */
        private Factory() { } // No instance of this class allowed
    }

    /**
     * Gets the id
     */
    public java.lang.String getId();
    
    /**
     * Gets (as xml) the id
     */
    public XmlString xgetId();
    
    /**
     * Sets the id
     */
    public void setId(java.lang.String id);
    
    /**
     * Sets (as xml) the id
     */
    public void xsetId(XmlString id);
    
    /**
     * Computed once at interface initialization by finding the named type system through this
     * interface's class loader and resolving the handle to the replicator type. All Factory
     * methods depend on this value as the expected type.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(ReplicatorType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s8C3711AD96CF010A41A2F055BE164F9A").resolveHandle("replicatortype7d1ftype");
    
}
