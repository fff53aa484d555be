/*
 * Defines the XML-bound view of an index plugin entry that holds two text values, a name and a
 * factory class name, each as an xs:string. Factory produces instances, either empty or read from
 * a string, file, URL, stream, reader, StAX reader, DOM node or XMLInputStream. In each case it
 * passes the request and the type constant to the context type loader. The getters and setters
 * then move each value either as a Java String or, through the x-prefixed pair, as an XmlString.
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
 * Both values are plain text here: the factory class is stored and returned as a string, and
 * nothing in this interface resolves or loads it.
 */
public interface IndexPluginType extends XmlObject
{
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Produces an empty plugin entry; the name and factory class stay unset until a setter is
         * called.
         */
        public static com.minetra.kernel.schema.IndexPluginType newInstance() {
          // The loader is fetched per call from the current thread's context, so the same call on
          // threads with different context class loaders may use different type systems.
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().newInstance( com.minetra.kernel.schema.IndexPluginType.type, null );
        }
        
        /**
         * Passes the given options to the loader unchanged; null behaves as in the form above.
         */
        public static com.minetra.kernel.schema.IndexPluginType newInstance( XmlOptions options ) {
          // Same loader call as the no-argument form, differing only in the options handed over.
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().newInstance( com.minetra.kernel.schema.IndexPluginType.type, options );
        }
        
        /**
         * Parses the full string as XML typed as this interface; text that cannot be parsed raises
         * XmlException.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( String xmlAsString ) throws XmlException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.minetra.kernel.schema.IndexPluginType.type, null );
        }

        /**
         * The options affect only how the text is read; the expected type is still the type
         * constant.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( String xmlAsString, XmlOptions options ) throws XmlException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( xmlAsString, com.minetra.kernel.schema.IndexPluginType.type, options );
        }
        
        /**
         * The loader reads the file directly, so an unreadable file gives IOException and bad XML
         * gives XmlException.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( File file ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( file, com.minetra.kernel.schema.IndexPluginType.type, null );
        }

        public static com.minetra.kernel.schema.IndexPluginType parse( File file, XmlOptions options ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( file, com.minetra.kernel.schema.IndexPluginType.type, options );
        }
        
        /**
         * The document is fetched from the URL by the loader, so connection or resource failures
         * come back as IOException.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( URL u ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( u, com.minetra.kernel.schema.IndexPluginType.type, null );
        }

        public static com.minetra.kernel.schema.IndexPluginType parse( URL u, XmlOptions options ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( u, com.minetra.kernel.schema.IndexPluginType.type, options );
        }
        
        /**
         * The bytes are decoded by the parser using the encoding declared or detected in the XML;
         * this method leaves the stream open.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( InputStream is ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( is, com.minetra.kernel.schema.IndexPluginType.type, null );
        }
        
        public static com.minetra.kernel.schema.IndexPluginType parse( InputStream is, XmlOptions options ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( is, com.minetra.kernel.schema.IndexPluginType.type, options );
        }
        
        /**
         * Reader input is already characters, so an encoding in the XML declaration is not used to
         * decode it.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( Reader r ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( r, com.minetra.kernel.schema.IndexPluginType.type, null );
        }

        public static com.minetra.kernel.schema.IndexPluginType parse( Reader r, XmlOptions options ) throws XmlException, IOException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( r, com.minetra.kernel.schema.IndexPluginType.type, options );
        }

        /**
         * A StAX reader needs no opening here, which is why only XmlException is declared.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( XMLStreamReader sr ) throws XmlException {
            return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( sr, com.minetra.kernel.schema.IndexPluginType.type, null );
        }

        public static com.minetra.kernel.schema.IndexPluginType parse( XMLStreamReader sr, XmlOptions options ) throws XmlException {
            return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( sr, com.minetra.kernel.schema.IndexPluginType.type, options );
        }

        /**
         * Uses an existing DOM node as the source instead of text.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( Node node ) throws XmlException {
            return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( node, com.minetra.kernel.schema.IndexPluginType.type, null );
        }

        public static com.minetra.kernel.schema.IndexPluginType parse( Node node, XmlOptions options ) throws XmlException {
            return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( node, com.minetra.kernel.schema.IndexPluginType.type, options );
        }
        
        /**
         * Reads from the library's own XMLInputStream event API; faults in that stream are
         * reported as XMLStreamException.
         */
        public static com.minetra.kernel.schema.IndexPluginType parse( XMLInputStream xis ) throws XmlException, XMLStreamException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( xis, com.minetra.kernel.schema.IndexPluginType.type, null );
        }

        public static com.minetra.kernel.schema.IndexPluginType parse( XMLInputStream xis, XmlOptions options ) throws XmlException, XMLStreamException {
          return (com.minetra.kernel.schema.IndexPluginType) XmlBeans.getContextTypeLoader().parse( xis, com.minetra.kernel.schema.IndexPluginType.type, options );
        }
        
        /**
         * Returns a wrapping stream rather than a parsed entry, so validation against this type
         * happens while the caller reads the events through it.
         */
        public static XMLInputStream newValidatingXMLInputStream( XMLInputStream xis ) throws XmlException, XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.minetra.kernel.schema.IndexPluginType.type, null );
        }

        /**
         * Validating wrapper as above, with the caller's options passed to the loader.
         */
        public static XMLInputStream newValidatingXMLInputStream( XMLInputStream xis, XmlOptions options ) throws XmlException, XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.minetra.kernel.schema.IndexPluginType.type, options );
        }
        
        /**
         * The private constructor stops Factory from being instantiated from outside; it exists
         * only for its static methods.
         */
        private Factory() { } // No instance of this class allowed
    }

    /**
     * Gets the factory class
     */
    public java.lang.String getFactoryClass();
    
    /**
     * Gets (as xml) the factory class
     */
    public XmlString xgetFactoryClass();
    
    /**
     * Sets the factory class
     */
    public void setFactoryClass(java.lang.String factoryClass);
    
    /**
     * Sets (as xml) the factory class
     */
    public void xsetFactoryClass(XmlString factoryClass);
    
    /**
     * Gets the name
     */
    public java.lang.String getName();
    
    /**
     * Gets (as xml) the name
     */
    public XmlString xgetName();
    
    /**
     * Sets the name
     */
    public void setName(java.lang.String name);
    
    /**
     * Sets (as xml) the name
     */
    public void xsetName(XmlString name);
    
    /**
     * Set once at interface initialization. The named type system is found through this
     * interface's class loader, and the handle picks out this plugin type. Every Factory method
     * uses the result as the type it asks the loader for.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(IndexPluginType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s8C3711AD96CF010A41A2F055BE164F9A").resolveHandle("indexplugintype4dd0type");
    
}
