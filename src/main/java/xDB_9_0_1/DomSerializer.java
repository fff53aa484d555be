package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraAttrIf;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSSerializerFilter;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Serializes DOM nodes as XML text to a Writer.
 */
public class DomSerializer
{
    
    public static void serialize( Node node, Writer writer, boolean beautify, boolean xmlDeclaration ) throws IOException {
        DomSerializer serializer = new DomSerializer( writer, beautify );
        serializer.config.setParameter( "xml-declaration", xmlDeclaration );
        serializer.serializeNode( node );
    }
    
  /** The DomConfiguration for this serializer. */
  private final DomConfigurationImpl config;

  /** The Writer where the XML is written to. */
  private Writer writer;

  /** The character string used for line separation. Default is LF. */
  private String newLine = "\n";
  
  /* document encoding */
  private String encoding;

  /** Filter */
  private LSSerializerFilter filter;

  /** Does this document have XML version 1.1 ? */
  private boolean xml11;    

  /** Suffix for prefixes (ns+number) that are not used in the document. */
  private int nextPrefixId = 1;

  /** Stack of currently active namespace declarations */
  private Stack<NamespaceDeclaration> namespaceStack;

  /** Number of preceding "]"s for the character serialization */
  private int closeBracketCount;

  /** True if markup was output right before */
  private boolean afterMarkup;

  /** Encoding name */
  private String encodingName;

  /** Content encoder */
  private CharsetEncoder encoder;

  /**
   * Sets the encoding used for the output, overriding the document's encoding.
   */
  public void setEncoding(String anEncoding) {
      encoding = anEncoding;
  }
  
  /**
   * Returns the encoding set with setEncoding.
   */  
  private String getEncoding() {
      return encoding;
  }
  
  /**
   * Create a DomSerializer.
   * 
   * @param writer
   * @param config
   */
  public DomSerializer(Writer writer, DomConfigurationImpl config) {
    this.initWriter(writer);
    this.config = config;
  }
  
  public DomSerializer( Writer writer, boolean prettyPrint ) {
      this.initWriter( writer );
      config = new DomConfigurationImpl();
      // Namespaces off means no declarations are added or fixed up; entities on writes entity
      // references as "&name;".
      config.setParameter( "discard-default-content",     Boolean.FALSE );
      config.setParameter( "namespaces",                  Boolean.FALSE );
      config.setParameter( "entities",                    Boolean.TRUE );
      config.setParameter( "format-pretty-print",         prettyPrint );
  }
  
  private void initWriter( Writer aWriter )
  {
      this.writer = aWriter;
      namespaceStack = new Stack<>();
  }
  
  /**
   * Does this document have XML Version 1.1 ?
   */
  private boolean isXml11(Node node)
  {
    Document owner = getDocument( node );
    if( owner == null) {
      return false;
    }
    String version = owner.getXmlVersion();
    return "1.1".equals( version );
  }
  
  private String getDocumentEncoding( Node node )
  {
      Document owner = getDocument(node);
      if (owner == null) return null;
      return owner.getXmlEncoding();
  }
  
  private Document getDocument(Node node)
  {
      // A Document has no owner document, so it is returned itself.
      return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
  }
  
//---------------------------------------------------------------------------
//----- Serialize -----------------------------------------------------------

  /**
   * Compute the serialized form of a Node.
   * 
   * @param node
   *        The node to serialize.
   * @return boolean
   */
  public boolean serializeNode(Node node) throws IOException
  {
    xml11 = isXml11(node);
    namespaceStack.clear();
    // These two bindings are pushed with a null element, so the element-based pop in
    // updateNamespaces never removes them.
    pushNamespace(null, "xmlns", "http://www.w3.org/2000/xmlns/");
    pushNamespace(null, "xml" , "http://www.w3.org/XML/1998/namespace"  );
    closeBracketCount = 0;
    afterMarkup       = false;
    // An encoding set with setEncoding takes precedence over the document's own.
    encodingName = getEncoding();
    if( encodingName == null ) encodingName = getDocumentEncoding(node);
    encoder = null;
    // Charset.forName throws for an unknown or illegal name, so serialization stops before
    // anything is written. For UTF charsets the encoder stays null and no character is turned into
    // a reference for encoding reasons.
    if (encodingName != null)
    {
      // For each content character that cannot be mapped to the specified
      // encoding, character reference escape sequences are produced in order
      // to preserve the information.
      Charset charset = Charset.forName( encodingName );

      // But do not attempt to map to UTF* charsets, since they are used for
      // the purpose of not dropping/escaping ANY characters.
      if (!charset.name().startsWith("UTF"))
        encoder = charset.newEncoder();
    }

    /* Reset the counter for generated prefixes */
    nextPrefixId = 1;

    writeNode(node, 0);
    return true;
  } //-- serializeNode(...)

  public void setNewLine( String eol )
  {
      this.newLine = eol;
  }

  public void setFilter( LSSerializerFilter filter )
  {
      this.filter = filter;
  }
  
  private void writeIndent(int indent) throws IOException {
      // Two spaces per level; nothing is written unless the previous output was markup.
      if( afterMarkup && config.getBoolean( "format-pretty-print" ) ) {
          writer.write( newLine );
          int spaces = indent * 2;
          for( int i = 0; i < spaces; i++ ) writer.write( ' ' );     
      }
  }
  /**
   * Write the serialized form of all child nodes.
   * 
   * @param node
   *        The parent node
   */
  private void writeChildren(Node node, int indent) throws IOException
  {
    for( Node pointer = node.getFirstChild(); pointer != null; pointer = pointer.getNextSibling() ) {
      writeNode( pointer, indent );
    }
  }

  /**
   * Return true if this node type may be passed to the filter.
   * 
   * @param node
   * @return boolean
   */
  private boolean isSerializable(Node node)
  {
    // These node types are never handed to the filter.
    switch( node.getNodeType() ) {
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_TYPE_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.NOTATION_NODE:
      case Node.ENTITY_NODE: return false;
    }
    return true;
  }

  /**
   * Write the serialized form of a Node.
   * 
   * @param node
   * @throws IOException
   */
  private void writeNode(Node node, int indent) throws IOException
  {
    /* DOM LS allows filters to implement horizontal pruning */
    if( filter != null && NodeFilters.isShown( node, filter.getWhatToShow() ) && isSerializable( node ) ) {
      // REJECT drops the node with its subtree; SKIP writes only its children; any other result
      // writes the node normally.
      short action = filter.acceptNode( node );
      switch( action ) {
        case NodeFilter.FILTER_REJECT:  return;
        case NodeFilter.FILTER_SKIP:    writeChildren( node, indent ); return;
      }
    }

    switch( node.getNodeType() ) {
      case Node.ELEMENT_NODE:                 writeElement                ( node, indent );                 break;
      case Node.ATTRIBUTE_NODE:               writeAttribute              ( (Attr) node );
                                              // An attribute counts as markup, so a following
                                              // bracket run starts over.
                                              closeBracketCount = 0;
                                              break;
      case Node.TEXT_NODE:                    /* Element content whitespace is skipped unless the configuration keeps it. */ 
                                              if( ! config.getBoolean( "element-content-whitespace" ) && ( (Text) node ).isElementContentWhitespace() ) {
                                                return;
                                              }
                                              writeText                   ( node );        
                                              // Text clears afterMarkup so pretty-printing never
                                              // inserts line breaks or spaces into mixed content.
                                              afterMarkup       = false;    break;
      case Node.CDATA_SECTION_NODE:           writeCDataOrText            ( node, indent ); break;
      case Node.ENTITY_REFERENCE_NODE:        writeEntityReference        ( node, indent ); break;
      case Node.PROCESSING_INSTRUCTION_NODE:  writeProcessingInstruction  ( node, indent ); break;
      case Node.COMMENT_NODE:                 writeComment                ( node, indent ); break;
      case Node.DOCUMENT_NODE:                writeDocument               ( node, indent ); break;
      case Node.DOCUMENT_TYPE_NODE:           writeDocumentType           ( node, indent ); break;
      case Node.DOCUMENT_FRAGMENT_NODE:       writeChildren               ( node, indent ); break;
      default:/* Ignore all other node types */
    }
  } //-- writeNode(...)

  /**
   * Write the serialized form of an Element.
   */
  private void writeElement(Node node, int indent) throws IOException
  {
    writeIndent  ( indent );
    writer.write ('<');
    writer.write ( node.getNodeName() );
    Node parent;
    // Only elements directly inside an entity reference get an xml:base, and only when their base
    // URI differs from that of the reference's parent.
    if( config.getBoolean( "minetra-insert-xmlbase" ) &&
        (parent = node.getParentNode()) != null &&
        parent.getNodeType() == Node.ENTITY_REFERENCE_NODE ) {
      // Elements expanded from an entity reference keep their base URI
      String base = node.getBaseURI();
      if( base != null ) {
        Node grandparent = parent.getParentNode();
        String baseOfParent =
          (grandparent == null) ? null : grandparent.getBaseURI();
        if( !base.equals(baseOfParent) ) {
          // test if node already explicitly defines its xml:base attribute
          Attr attr = ((Element) node).getAttributeNode( "xml:base" );
          // if not defined or if defined but not explicitly, discard the xml:base?
          if( attr == null ||
              (!attr.getSpecified() && config.getBoolean( "discard-default-content" ) ) ) {
            writeEscapedAttribute( "xml:base", base, node );
          }
        }
      }
    }

    // Write attributes in canonical order for canonical-form 
    List<Attr> attrList = getAttributeList( node );
    if( config.getBoolean( "canonical-form" ) ) {
      Collections.sort( attrList, new AttrComparator() );
      // Iterates backwards so that remove(i) does not shift entries not yet visited.
      for( int i = attrList.size() - 1; i >= 0; i-- ) {
        Attr attr = attrList.get( i );
        // Namespace declarations that are already in scope are discarded.

        String attrName = attr.getName();
        if( attrName.equals( "xmlns" ) ) {
          String defaultURI = getNamespaceURIForPrefix(null);
          // With no default namespace in scope, only an empty xmlns="" is redundant.
          if( defaultURI == null ? attr.getValue().length() == 0
                                 : defaultURI.equals(attr.getValue()) ) {
            attrList.remove(i);
          }
        }
        else if( DomBuilder.isNamespaceDeclaration(attr) && isNamespaceInScope(attr.getLocalName(),attr.getValue() ) ) {
          attrList.remove(i);
        }
      }
    }

    // Push a new level by declaring at least the own namespace and its prefix. 
    String defaultNS = null;
    // Must run before the attribute loop: it writes the element's own declaration right after the
    // name and pushes this element's declarations, so prefix lookups for the attributes see them.
    if( config.getBoolean( "namespaces" ) ) {
      defaultNS = declareElementNamespace((Element) node);
    }

    for (Attr attr : attrList) {
      boolean write = true;

      // DOM LS allows filters to implement horizontal pruning
      if( filter != null && NodeFilters.isShown( attr, filter.getWhatToShow() ) ) {
        short action = filter.acceptNode( attr );
        // SKIP and REJECT both drop the attribute.
        if( action != NodeFilter.FILTER_ACCEPT ) write = false;
      }

      // Do not write again the declaration already written for the element's own namespace.
      if( defaultNS != null && DomBuilder.isNamespaceDeclaration(attr) ) {
        String prefix = attr.getName().equals( "xmlns" )
                            ? ""
                            : attr.getLocalName() ;
        // defaultNS is "" for the default namespace or the prefix just declared; a matching
        // attribute would repeat that declaration.
        if( defaultNS.equals( prefix ) ) write = false;
      }

      // Unspecified (default) attributes are written unless discard-default-content is set.
      if( write && (attr.getSpecified() || !config.getBoolean( "discard-default-content" ))) {
        writeAttribute(attr);
      }
    }

    // Canonical form always uses a start and end tag pair.
    if( ! node.hasChildNodes() && ! config.getBoolean( "canonical-form" ) ) {
      // Non-canonical output uses self-closing tag for empty content.
      writer.write( "/>" );
    }
    else {
      // indicate end of tag
      writer.write('>');
      // Set so the first child element, or the end tag, starts on a new indented line when
      // pretty-printing.
      afterMarkup = true;
      // write children
      writeChildren( node, indent+1 );
      // Only indents if the last output was markup; after text the end tag follows directly.
      writeIndent( indent );
      // write end tag
      writer.write( "</" );
      writer.write( node.getNodeName() );
      writer.write( '>' );
    }

    // Pop level from namespace stack
    if( config.getBoolean( "namespaces" ) ) {
      // Also removes bindings pushed by chooseAndPushPrefix for this element's attributes, since
      // those are keyed by the owner element.
      updateNamespaces( (Element) node, false );
    }

    afterMarkup = true;
    closeBracketCount = 0;
  } //-- writeElement(...)

  /**
   * Write a CDATA section, or, if not allowed, regular text.
   * 
   * @param node
   */
  private void writeCDataOrText(Node node, int indent) throws IOException
  {
    if (config.getBoolean("cdata-sections"))
    {
      writeCData(node);
      closeBracketCount = 0;
      afterMarkup = false;
    }
    else
    {
        writeText(node);
    }
  } //-- writeCDataOrText(...)
  
  private void writeEntityReference(Node node, int indent) throws IOException {
      if( config.getBoolean( "entities" ) ) {
          writer.write( '&' );
          writer.write( node.getNodeName() );
          writer.write( ';' );
          closeBracketCount = 0;
          afterMarkup = false; 
      } else {
          // With entities off, the reference is replaced by its expanded children.
          writeChildren( node, indent );
      }
      
  }

  /**
   * Write a full PI.
   * 
   * @param node
   */
  private void writeProcessingInstruction(Node node, int indent) throws IOException
  {
    // Only in canonical form at document level: before the root element the newline follows, after
    // it the newline precedes.
    short where = getTopLevelNewLine(node);
    if( where < 0 ) writer.write(newLine);
    writeIndent( indent );
    writer.write("<?");
    writer.write(node.getNodeName());

    String value = node.getNodeValue();
    if (value.length() != 0)
    {// do not print space if value is empty.
      writer.write(' ');
      writer.write(value);
    }
    writer.write("?>");
    if (where > 0) writer.write(newLine);

    closeBracketCount = 0;
    afterMarkup = true;
  } //-- writeProcessingInstruction(...)

  /**
   * Write a full Comment.
   * 
   * @param node
   */
  private void writeComment(Node node, int indent) throws IOException
  {
    if( config.getBoolean("comments")) {
      short where = getTopLevelNewLine(node);
      if( where < 0 ) writer.write(newLine);
      writeIndent( indent );
      
      writer.write("<!--");
      String value = node.getNodeValue();
      // comment should not contain double hyphen
      if( value != null && value.indexOf("--") != -1 ) {
        reportError( DOMError.SEVERITY_ERROR,
                       "Illegal comment content (--) encountered, output is not well-formed",
                       node );
      }
      writer.write(node.getNodeValue());
      writer.write("-->");

      closeBracketCount = 0;
      afterMarkup = true;
      if (where > 0) writer.write( newLine );
    } 
  } //-- writeComment(...)
  
  private void writeDocument(Node node, int indent) throws IOException {
      if( config.getBoolean( "xml-declaration" ) ) {
          // The version is 1.1 only when the owning document declares it; the encoding is omitted
          // when none is known.
          writer.write( "<?xml version=\"1." );
          writer.write( xml11 ? '1' : '0' );
          if(encodingName != null) {
              writer.write( "\" encoding=\"" );
              writer.write( encodingName );
          }
          writer.write( "\"?>" );
          writer.write( newLine );
      }
      closeBracketCount = 0;
      afterMarkup = false;
      writeChildren( node, indent );
  }
  
  private void writeDocumentType(Node node, int indent) throws IOException {  

      // A document type after the root element is not written, nor any in canonical form.
      if( node.getPreviousSibling() instanceof Element ) return;
      if( config.getBoolean( "canonical-form" ) ) return;

      DocumentType dt = (DocumentType) node;
      String name = dt.getName();
      String systemId = dt.getSystemId();
      String publicId = dt.getPublicId();

      // write a system identifier also if a publicId is provided but not a systemId
      systemId = systemId != null ? systemId : publicId != null ? "" : null;
      if( name != null ) {
          writeIndent( indent );
          writer.write( "<!DOCTYPE " );
          writer.write( name );
          if( publicId != null ) {
              writer.write( " PUBLIC \"" );
              writer.write( publicId );
              writer.write( '"' );
          }
          if( systemId != null ) {
              // A public identifier without a system identifier still gets an empty system literal
              // "", since PUBLIC requires one.
              if( publicId == null ) writer.write( " SYSTEM" );
                writer.write( " \"" );
                writer.write( systemId );
                writer.write( '"' );
            }
          String subSet = dt.getInternalSubset();
          if (subSet != null) {
              writer.write( " [" );
              writer.write( newLine );
              // The internal subset is copied as is, with line feeds converted to the configured
              // separator.
              writeLines( subSet );
              writer.write( ']' );
          }
          writer.write( '>' );
          writer.write( newLine );
          closeBracketCount = 0;
          afterMarkup = false;
      }
  }
    
  private void writeHexDigits(int i) throws IOException {
      // Writes the most significant digit first, in upper case, without leading zeros: 0x2028
      // gives "2028", 13 gives "D", 0 gives "0".
      int next = i >>> 4;
      if (next != 0) writeHexDigits(next);
      int digit = i & 0xF;
      char d = "0123456789ABCDEF".charAt(digit);
      writer.write(d);
  }
  
  private void writeCharRef(int ch) throws IOException {
      writer.write( "&#x" );
      writeHexDigits( ch );
      writer.write( ';' );
  }
  
  private void writeCodePoint(int ch) throws IOException {
      // Code points from 0x10000 up need a surrogate pair and are checked as a pair.
      if (ch < 0x10000 ) writeChar(ch);
      else               writeSupplementaryChar(ch);
  }
  
  private void writeChar(int ch) throws IOException
  {
    char c = (char) ch;
    // Characters the target charset cannot encode become references, e.g. "é" under US-ASCII is
    // written as "&#xE9;".
    if( encoder != null && ! encoder.canEncode( c ) ) {
      writeCharRef( ch );
    }
    else {
      writer.write( c );
    }
  }
  
  private void writeSupplementaryChar(int ch) throws IOException
  {
      char[] c = Character.toChars( ch );
      // the surrogate pair is checked by the encoder as a whole
      if (encoder == null || encoder.canEncode(CharBuffer.wrap(c)))
          writer.write( c );
      else
          writeCharRef( ch );
  }
  
  private void writeText(Node node) throws IOException
  {
    String value = node.getNodeValue();
    if (value == null) return;
    
    int n = value.length();
    int i = 0;
    int ch;

    while( i < n ) {
      
      // Every character except ']' resets the bracket run; ']' restores the previous count plus
      // one.
      int oldCloseBracketCount = closeBracketCount;
      closeBracketCount = 0;

      ch = value.codePointAt(i);

      if (ch <= 0x20) {
        switch (ch) {
          case 0x09: /*fall through*/
          case 0x20: writer.write( (char) ch ); break;
          // A literal CR would become a line feed under XML line-end normalization, so it is kept
          // as "&#xD;".
          case 0x0D: writeCharRef( ch );        break;
          // Line feeds in text follow the configured separator.
          case 0x0A: writer.write(newLine);     break;
          default:   /* Invalid characters */
            // Control characters are always written as references; they are an error except in XML
            // 1.1, where only NUL is.
            if( ! xml11 || ch == 0 ) {
              reportError(
                DOMError.SEVERITY_ERROR,
                "Illegal character encountered",
                node);
            }
            writeCharRef( ch );
        }
      }
      else
        if (ch <= 0x7E) { // ASCII chars
          switch (ch) {
            case '&' : writer.write("&amp;"); i += Character.charCount( ch ); continue;
            case '<' : writer.write("&lt;");  i += Character.charCount( ch ); continue;
            // closeBracketCount is a field reset only by markup, so "]]" ending one text node
            // followed by '>' starting the next still yields "&gt;". Example: "a]]>b" is written
            // as "a]]&gt;b", while "a]>b" keeps the '>'.
            case '>' :
              // escape '>' after "]]" and in canonical form
              if( oldCloseBracketCount <= 1 && ! config.getBoolean( "canonical-form" ) ) {
                writer.write( '>' );
              }
              else {
                writer.write( "&gt;" );
              }
              i += Character.charCount( ch );
              continue;
            case ']' :
              closeBracketCount = oldCloseBracketCount+1;
              break;
          }
          writeChar( ch );
        }
        else if (ch < 0xD800) { // #x7F up to #xD7FF
          // XML 1.1 requires references for the C1 controls and U+2028.
          if( xml11 && ( ch <= 0x9F || ch == 0x2028 ) )
            writeCharRef( ch );
          else
            writeChar( ch );
        }
        else if (ch <= 0xDFFF) { // surrogate blocks
          reportError(
            DOMError.SEVERITY_ERROR,
            "Illegal UTF-16 sequence encountered",
            node);
          writeCharRef( ch );
        }
        else if (ch <= 0xFFFD) // up to #xFFFD
          writeChar( ch );
        else if (ch <= 0xFFFF) { // #xFFFE, #xFFFF are illegal
          reportError(
            DOMError.SEVERITY_ERROR,
            "Illegal character encountered",
            node);
          writeCharRef( ch );
        }
        else // supplementary chars
          writeSupplementaryChar(ch);

      i += Character.charCount( ch );
    }
  } //-- writeText(...)
  

    /* A CDATA section containing ']]>' or characters that need a character
     * reference is split into several CDATA sections if "split-cdata-sections"
     * is set, otherwise an error is reported.
     */
  private void writeCData(Node node) throws IOException
  {
    String CDATA_START = "<![CDATA[";
    String CDATA_END   = "]]>";
    String value = node.getNodeValue();
    
    boolean split = config.getBoolean( "split-cdata-sections" );
    final int NONE     = 0;
    final int CDATA    = 1;
    final int TEXT     = 2;
    int cdataFragment  = NONE;
    
    final int COPY     = 0;
    final int ESCAPE   = 1;
    final int NEWLINE  = 2;
    final int SPLIT    = 3;
    final int ERROR    = 4;
    
    int n = value.length();
    int i = 0;
    int ch;

    int bracketCount = 0;
    while( i < n ) {
      ch = value.codePointAt(i);
      int action = COPY;
      String newLine = null; // text written by the NEWLINE action
      
      if (ch <= 0x1F) {
        switch (ch) {
          case 0x00: action = ERROR;    break;
          case 0x09: break;
          case 0x0A: action = NEWLINE;  newLine = this.newLine; break;
          case 0x0D: action = SPLIT;    break;
          default:   action = xml11 ? SPLIT : ERROR;
        }
      }
      else if (ch <= 0xFFFD) {
        switch (ch) {
          case ']' : action = ESCAPE; break;
          // Two or more preceding ']' mean this '>' would close the section. With splitting, the
          // section is closed here and the default COPY action reopens it before the '>', so "]]>"
          // becomes "]]]]><![CDATA[>". Without splitting, the error is reported and the '>' is
          // still copied.
          case '>' : if (bracketCount > 1) {
                       if (split) {
                         reportError(DOMError.SEVERITY_WARNING, "Splitting CDATA Sections", node);
                         writer.write(CDATA_END);
                         cdataFragment = TEXT;
                       }
                       else
                         reportError(
                           DOMError.SEVERITY_ERROR,
                           "Illegal CDATA Section content (]]>) encountered, output is not well-formed",
                           node);
                     }
                     break;
          default  : action = xml11 && ( (ch >= 0x7F && ch <= 0x9F) || (ch == 0x2028) )
                                ? SPLIT
                                : (ch >= 0xD800 && ch <= 0xDFFF)
                                    ? ERROR
                                    : (encoder != null && ! encoder.canEncode( (char) ch))
                                        ? SPLIT
                                        : COPY;
        }
      }
      else if (ch <= 0xFFFF) {
        action = ERROR;
      }
      else { // supplementary chars
        // The local newLine is reused to carry the surrogate pair, so the NEWLINE action below
        // writes the whole supplementary character in one piece rather than a line separator.
        newLine =  new String( Character.toChars( ch ) );
        action = ( encoder != null && ! encoder.canEncode( newLine ) )
                      ? SPLIT
                      : NEWLINE;
      }

      switch (action) {

        case COPY  :
          if (cdataFragment != CDATA) {
            writer.write(CDATA_START);
            cdataFragment = CDATA;
          }
          // Writer.write(int) writes one UTF-16 unit; COPY is only reached for ch up to 0xFFFD, so
          // it fits.
          writer.write( ch );
          bracketCount = 0;
          break;

        case ESCAPE:
          if (cdataFragment != CDATA) {
            writer.write(CDATA_START);
            cdataFragment = CDATA;
          }
          writer.write( ch );
          bracketCount++;
          break;

        case NEWLINE:
          if (cdataFragment != CDATA) {
            writer.write(CDATA_START);
            cdataFragment = CDATA;
          }
          writer.write( newLine );
          bracketCount = 0;
          break;

        // The character reference goes outside any section, so an open section is closed first;
        // the next copyable character reopens one.
        case SPLIT :
          if (split) {
            if (cdataFragment == CDATA) {
              reportError(DOMError.SEVERITY_WARNING,"Splitting CDATA Sections", node);
              writer.write(CDATA_END);
              cdataFragment = TEXT;
            }
          }
          else {
            reportError(
              DOMError.SEVERITY_ERROR,
              "Illegal CDATA Section content encountered",
              node );
          }
          writeCharRef( ch );
          bracketCount = 0;
          break;

        // The character is reported and dropped; nothing is written for it.
        case ERROR :
          reportError(
            DOMError.SEVERITY_ERROR,
            "Illegal character encountered",
            node );
          break;
      }
      
      i += Character.charCount( ch );
    }
    
    // An empty value still yields an (empty) CDATA section
    switch (cdataFragment) {
      case NONE : writer.write(CDATA_START);
      case CDATA: writer.write(CDATA_END);
    }

  } //-- writeCData(...)
  

  /**
   * Write a string with lines separated by the newLine.
   */
  private void writeLines(String string) throws IOException {

    // With LF separators the string is written unchanged.
    if ("\n".equals(newLine)) {
      writer.write(string);
      return;
    }
    
    int p, q;  
    p = 0;

    while( (q = string.indexOf('\n',p)) != -1 ) {
      writer.write( string, p, q-p );
      writer.write( newLine );
      p = q+1;
    }
    writer.write( string, p, string.length()-p );
  }

  /**
   * Push or pop all namespace declaration from this element to the stack.
   * 
   * @param elt
   *        The ELEMENT for which to push and pop are done.
   * @param push
   *        True iff the declarations of this element should be added.
   */
  private void updateNamespaces(Element elt, boolean push)
  {
    if (push)
    {
      NamedNodeMap attribs = elt.getAttributes();
      for( int i=0; i<attribs.getLength(); i++ ) {
        Attr attr = (Attr) attribs.item(i);
        if( DomBuilder.isNamespaceDeclaration(attr) ) {
          // The default namespace declaration (xmlns) has no prefix
          String prefix = attr.getName().equals( "xmlns" )
                            ? null
                            : attr.getLocalName();

          // In canonical form, only push a namespace when it is not already in scope
          if (!config.getBoolean( "canonical-form" ) || !isNamespaceInScope(prefix,attr.getValue()))
          {
            pushNamespace(elt, prefix, attr.getValue());
          }
        }
      } // for
    } // if
    else
    { // Pop the namespace declarations of this element
      Iterator<NamespaceDeclaration> nodeDecs = namespaceStack.iterator();
      while (nodeDecs.hasNext())
      {
        NamespaceDeclaration nodeDec = nodeDecs.next();
        // Entries are matched by element, so every binding pushed for this element goes, wherever
        // it sits in the stack.
        if( elt.equals( nodeDec.getElement() ) ) nodeDecs.remove();
      }
    }
  } //-- updateNamespaces(...)

  /**
   * Write the serialized form of an attribute.
   */
  private void writeAttribute(Attr attr) throws IOException
  {
    String attrName  = attr.getNodeName();
    
    // if namespace isn't declared in scope, declare it now
    if( config.getBoolean( "namespaces" )
        && !DomBuilder.isNamespaceDeclaration(attr) ) {
      
      if (attr.getNamespaceURI() != null ) {
        String prefix = attr.getPrefix();
        String nm1    = attr.getNamespaceURI();
        String nm2    = getNamespaceURIForPrefix(prefix);

        // Does the namespace really need to be declared ? 
        if( prefix == null || ! nm1.equals( nm2 ) ) {
          // Reuses any prefix already bound to this URI. An unprefixed namespaced attribute needs
          // a prefix because the default namespace does not apply to attributes.
          String newPrefix = getPrefixForNamespace( nm1 );
          // no prefix declared, just add one
          if( newPrefix == null ) {
            newPrefix = chooseAndPushPrefix( attr.getOwnerElement(), nm1, prefix );
            writeEscapedAttribute( "xmlns:" + newPrefix, nm1, attr );
          }  
          // The attribute is written under the prefix actually bound, which may differ from its
          // DOM prefix.
          attrName = newPrefix + ':' + attr.getLocalName();
        }    
      }
    } 

    // for storing/retrieving XML documents literally
    String rawValue;
    // Raw values apply only to MinetraAttrIf attributes that return one; otherwise the value is
    // escaped normally.
    if( config.getBoolean( "minetra-raw-attributes" ) &&
        attr instanceof MinetraAttrIf &&
        (rawValue = ((MinetraAttrIf) attr).getRawValue()) != null) {
      writeRawAttribute( attrName, rawValue );
    }
    else {
      String attrValue = attr.getValue();
      writeEscapedAttribute( attrName, attrValue, attr );
    }
  } //-- writeAttribute(...)

  private void writeRawAttribute( String name, String value ) throws IOException
  {
    writer.write( ' ' );
    writer.write(name);
    // The raw value is not escaped; only the delimiter is chosen, single quotes when the value
    // holds '"'.
    if( value.indexOf('"') == -1 ) { // value does not contain a '"' character
      writer.write("=\"");    
      writer.write(value);
      writer.write( '"' );
    } 
    else {// value contains a '"' character
      writer.write("='");
      writer.write(value);
      writer.write( '\'' );
    }
  }

  private void writeEscapedAttribute( String name, String value, Node node ) throws IOException
  {

    writer.write( ' ' );
    writer.write( name );
    writer.write( "=\"" );

    int n = value.length();
    int i = 0;
    int ch;

    while( i < n ) {
      ch = value.codePointAt(i);

      if (ch <= 0x1F) {
        // Tab, LF and CR are also written as references so attribute-value normalization does not
        // turn them into spaces; other controls are errors, except in XML 1.1 where only NUL is.
        if (ch == 0 || (!xml11 && (ch != 0x09) && (ch != 0x0A) && (ch != 0x0D))) {
          reportError(
                DOMError.SEVERITY_ERROR,
                "Illegal character encountered",
                node);
        }
        writeCharRef( ch );
      }
      else if (xml11 && ( (ch >= 0x7F && ch <= 0x9F) || (ch == 0x2028) )) {
        writeCharRef( ch );
      }
      else {
        // '>' needs no escaping inside an attribute value.
        switch (ch) {
          case '"'   : writer.write("&quot;"); break;
          case '<'   : writer.write("&lt;");   break;
          case '&'   : writer.write("&amp;");  break;
          // Falls through into default, so the character is still written after the report.
          case 0xFFFE:
          case 0xFFFF: reportError( DOMError.SEVERITY_ERROR,
                                      "Illegal character encountered",
                                      node );
          default: if( ch >= 0xD800 && ch <= 0xDFFF ) {
                     reportError( DOMError.SEVERITY_ERROR,
                                  "Illegal UTF-16 sequence encountered",
                                  node );
                   }
          writeCodePoint(ch);
        }
      }
      i += Character.charCount( ch );
    }
    writer.write( '"' );

  } //-- writeEscapedAttribute(...)

  /**
   * Declares the namespace of a node on that node.
   * <p>
   * We need a namespace declaration (either new or inherited) if
   * 1. the prefix of an element has no namespace
   * 2. the prefix has a namespace, but different from what is in scope.
   */
  private String declareElementNamespace( Element elt ) throws IOException
  {
    // Returns the prefix of the declaration written here ("" for the default namespace), or null
    // if none was written.
    String def = null;

    updateNamespaces(elt, true);

    if( elt.getNamespaceURI() != null ) {
      
      // Declare the element's namespace unless it is already in scope.
      if( ! isNamespaceInScope( elt.getPrefix(), elt.getNamespaceURI() ) ) {
        declareNamespace( elt, elt.getPrefix(), elt.getNamespaceURI() );
        def = elt.getPrefix() == null ? "" : elt.getPrefix();
      }
    }
    else {
      // An unprefixed element without namespace under a non-empty default namespace needs xmlns=""
      // to undeclare it.
      if( elt.getNodeName().indexOf( ':' ) == -1 ) {
        String namespaceURI = getNamespaceURIForPrefix( elt.getPrefix() );
        if( namespaceURI != null && namespaceURI.length() != 0 ) {
          // reset the current default namespace !!
          declareNamespace( elt, null, "" );
          def = "";
        }
      }
    }
    return def;
  }
  
  private String getNamespaceURIForPrefix( String prefix )
  {
    return lookupNamespace(prefix, true );
  }

  private String getPrefixForNamespace( String namespaceURI )
  {
    return lookupNamespace(namespaceURI, false );
  }

  private String lookupNamespace( String value, boolean isPrefix )
  {
    // Searches from the top so the innermost binding wins.
    for (int i = namespaceStack.size()-1; i >= 0; i--) {
      NamespaceDeclaration namespaceDecl = namespaceStack.elementAt(i);
      if( isPrefix ) {
        if (namespaceDecl.matchesPrefix(value))
          return namespaceDecl.getNamespaceURI();
      }
      else {
        if (value.equals(namespaceDecl.getNamespaceURI()))
          return namespaceDecl.getPrefix();
      }
    }
    return null;
  }


  /**
   * Performs all the actions required to declare a namespace on this element. 
   */   
  private void declareNamespace( Element elt, String prefix, String namespaceURI ) throws IOException
  {
    writeEscapedAttribute( prefix == null
                               ? "xmlns"
                               : "xmlns:" + prefix,
                           namespaceURI, elt );
    pushNamespace( elt, prefix, namespaceURI );
  }


  /**
   *  Is there a namespace declaration on the stack with the specified
   *  prefix and namespaceURI?
   */
  private boolean isNamespaceInScope(String prefix, String namespaceURI)
  {
    for (int i = namespaceStack.size()-1; i >= 0; i--)
    {
      NamespaceDeclaration namespaceDecl = namespaceStack.elementAt(i);
      // Only the innermost binding of the prefix decides; an equal outer binding shadowed by a
      // different one does not count.
      if (namespaceDecl.matchesPrefix(prefix))
      {
        return namespaceURI.equals(namespaceDecl.getNamespaceURI());
      }
    }
    return false;
  }
    
  /**
   * Simply pushes the given namespace declaration onto the namespace stack.
   */
  private void pushNamespace( Element elt, String prefix, String namespaceURI )
  {
    namespaceStack.push( new NamespaceDeclaration( elt, namespaceURI, prefix ) );
  }

  
  /**
   * Push a namespace declaration on the stack, give a prefix for it.
   * Uses the given prefix if it is not bound yet, otherwise chooses a prefix.
   */
  private String chooseAndPushPrefix( Element elt, String namespaceURI, String prefix )
  {
    String newPrefix;
    // Keeps the given prefix if it is unbound; otherwise tries ns1, ns2, ... from nextPrefixId,
    // skipping bound ones.
    if( prefix != null && getNamespaceURIForPrefix( prefix ) == null ) {
      newPrefix = prefix;
    }
    else {
      int id = nextPrefixId;
      while( getNamespaceURIForPrefix( "ns" + id ) != null ) {
        id++;
      }
      newPrefix = "ns" + id;
      // The counter advances only when its first candidate was free. Example: nextPrefixId 1 with
      // ns1 already bound picks ns2 and leaves nextPrefixId at 1.
      if( id == nextPrefixId ) {
        nextPrefixId++;
      }
    }
    namespaceStack.push( new NamespaceDeclaration( elt, namespaceURI, newPrefix ) );
    return newPrefix;
  }
  
  /**
   * A class that keeps track on which <code>Element</code> a namespace declaration was declared.
   *
   */
  private static final class NamespaceDeclaration
  {
    private Element element;
    private String  namespaceURI;
    private String  prefix;

    public NamespaceDeclaration(Element elt, String namespaceURI, String prefix) {
      this.element      = elt;
      this.namespaceURI = namespaceURI;
      this.prefix       = prefix;
    }

    public Element getElement() {
      return element;
    }

    public String getNamespaceURI() {
      return namespaceURI;
    }

    public String getPrefix() {
      return prefix;
    }

    public boolean matchesPrefix(String p) {
      // A null prefix matches only the default namespace entry.
      if (p == null) return prefix == null;
      return p.equals(prefix);
    }
  }

  private void reportError( short severity, String message, Node position) {
      // Without an error handler errors are ignored and writing continues.
      if( config.getParameter( "error-handler" ) != null ) {
          DOMLocatorImpl location = new DOMLocatorImpl( position );
          DomErrorImpl e = new DomErrorImpl( severity, message, null, null, null, location);
          ((DOMErrorHandler) config.getParameter("error-handler")).handleError(e);
      }
  }

  /**
   * Get argument node's attributes.
   * 
   * @return attributes (Attr) in a List.
   */
  private List<Attr> getAttributeList(Node node) 
  {
    NamedNodeMap nodeMap = node.getAttributes();
    List<Attr> attrList = new ArrayList<>();
    if( nodeMap != null ) {
      for( int i=0; i<nodeMap.getLength(); i++ ) {
        Attr attr = (Attr) nodeMap.item(i);
        attrList.add(attr);
      }
    }
    return attrList;
  } // getAttributeList

  private static class AttrComparator implements Comparator<Attr>
  {
    private AttrComparator() {}
    @Override
    public int compare(Attr attr1, Attr attr2)
    {
      // Order: namespace declarations first, xmlns before prefixed ones, those by local name; then
      // attributes without namespace by local name; then namespaced attributes by URI, and those
      // with equal URIs by local name.
      if (DomBuilder.isNamespaceDeclaration(attr1))
      {
        if (DomBuilder.isNamespaceDeclaration(attr2))
        {
          String localName1 = attr1.getLocalName();
          String localName2 = attr2.getLocalName();
          if (localName1.equals("xmlns"))
          {
            return -1;
          } //endif
          if (localName2.equals("xmlns"))
          {
            return 1;
          } //endif 
          return localName1.compareTo(localName2);
        }//endif        

        return -1; //Namespace definitions precede normal attributes
      }//endif
      if (DomBuilder.isNamespaceDeclaration(attr2))
      {
        return 1; //Namespace definitions precede normal attributes
      }//endif
      
      String nsURI1 = attr1.getNamespaceURI();
      String nsURI2 = attr2.getNamespaceURI();
      // Non-namespace attributes precede namespaced attributes
      if (nsURI1 == null)
      {
        if (nsURI2 == null)
        {
          String localName1 = attr1.getLocalName();
          String localName2 = attr2.getLocalName();
          return localName1.compareTo(localName2);
        }//endelse
        return -1; // nsURI2 != null 
      }//endif nsURI1 == null
      // nsURI1 != null
      if (nsURI2 == null)
      {
        return 1;
      }//endif
      // nsURI1 != null , nsURI2 != null
      int nsCompare = nsURI1.compareTo(nsURI2);
      if (nsCompare != 0)
      {
        return nsCompare;
      }//endif
      return attr1.getLocalName().compareTo(attr2.getLocalName());
    }// compare
  }// AttrComparator
  
  /**
   * Check whether we are at top level in the canonical form. If we are, this
   * determines whether the Writer needs a newLine before or after the current item.
   *
   * @return positive if following newLine is required, negative is needed
   *   for preceding newLine, 0 if no newLine is needed.
   */
  private short getTopLevelNewLine(Node node) {
    
    if (!config.getBoolean("canonical-form")) {
      return 0;
    }

    Node parent = node.getParentNode();
    if( parent == null || parent.getNodeType() != Node.DOCUMENT_NODE ) {
      return 0;
    }

    // Any element sibling after this node means it precedes the root element.
    Node sibling = node.getNextSibling();
    while( sibling != null ) {
      if( sibling.getNodeType() == Node.ELEMENT_NODE ) {
        // an element was found in the document after the current node,
        // so the current node needs to be suffixed with a newLine
        return 1;
      }
      sibling = sibling.getNextSibling();
    }
    // only the current node needs to be prefixed with a newLine
    return -1;
  }
} //-- DomSerializer
