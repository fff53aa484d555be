package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * The NodeDigest class is a helper class to generate Digests for a single Node, both deeply and shallowly
 */
public final class NodeDigest
{
    /**
     * The pool of reusable message digests.
     */
    private final Stack<MessageDigest> digestPool = new Stack<MessageDigest>();
    
    
    /**
     * default constructor
     */
    public NodeDigest()
    {
    }
    
    
    /**
     * Tells whether two nodes have equal digests.
     * @param o1 one node
     * @param o2 another node
     * 
     * @return <code>true</code> iff the two nodes have equal digests
     */
    public boolean isEqual(final StoredNode o1, final StoredNode o2)
    {
        // Only shallow digests are compared, so child content is ignored: two elements with the
        // same name and attributes but different children count as equal.
        return Arrays.equals(digest(o1, false), digest(o2, false));
    }
    
    
    /**
     * Calculates a digest of the node.
     * It is based on the node's type, name, value and content.
     * @param node The node.
     * @param deep Tells whether to include node content.
     * 
     * @return The digest.
     * 
     * @throws MinetraException When something fails here.
     */
    public byte[] digest(final StoredNode node, final boolean deep)
    {
        // The instance is taken out of the pool until step 108. Recursive calls below therefore
        // pop or create their own instances and never share this one.
        final MessageDigest md = this.getMessageDigest();
        // The node type goes in first, so a text node and a comment with the same value give
        // different digests.
        md.update((byte)node.getNodeType());
        switch (node.getNodeType()) 
        {
        case org.w3c.dom.Node.ELEMENT_NODE:
            md.update(getBytes(qualifiedName(node)));
            final ElementNode element = (ElementNode)node;
            this.hashAttributes(md, element);            
            break;
        case org.w3c.dom.Node.TEXT_NODE:
        case org.w3c.dom.Node.CDATA_SECTION_NODE:
        case org.w3c.dom.Node.COMMENT_NODE:
            md.update(getBytes(node.getNodeValue()));
            break;
        // Entity references take in their children's deep digests even when deep is false.
        case org.w3c.dom.Node.ENTITY_REFERENCE_NODE:
            // entity references are digested through their children
            for (StoredNode n = node.firstChild(); n != null; n = n.nextSibling())
            	md.update(digest(n, true));
            break;
        case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE:
            md.update(getBytes(node.getNodeName()));
            md.update(getBytes(node.getNodeValue()));
            break;
        case org.w3c.dom.Node.DOCUMENT_TYPE_NODE:
            final DocumentTypeNode doctype = (DocumentTypeNode)node;
            md.update(getBytes(doctype.getNodeName()));
            final String publicId = doctype.getPublicId();
            if (publicId != null)
                md.update(getBytes(publicId));
            final String systemId = doctype.getSystemId();
            if (systemId != null) 
            {
                md.update(getBytes(systemId));
            }
            final SchemaDocument dtd = doctype.getSchemaDocument();
            if (dtd != null) 
            {
                // The schema document adds its 16-byte deep digest rather than its raw content.
                md.update(digest(dtd, true));
            }
            break;
        }
        if (deep) 
        {
            for (StoredNode n = node.firstChild(); n != null; n = n.nextSibling())
            	md.update(digest(n, true));
        }
        // digest() also resets the instance. It is pushed back only after this call, so an
        // exception thrown earlier leaves it out of the pool.
        final byte[] digest = md.digest();
        this.digestPool.push(md);
        return digest;
    }
    

    /**
     * Gets a MessageDigest instance.
     * @return the MD5 message digest 
     */
    private MessageDigest getMessageDigest()
    {
        MessageDigest md = null;
        if (this.digestPool.isEmpty()) 
        {
            try 
            {
                // MD5 digests are always 16 bytes.
                md = MessageDigest.getInstance("MD5");
            }
            catch (final NoSuchAlgorithmException nsae) 
            {
                throw new MinetraException(2, nsae);
            }
        } 
        else
        {
            md = this.digestPool.pop();
            // Clears any state left in a pooled instance before it is reused.
            md.reset();
        }
        return md;
    }
    
    
    /**
     * Gets the UTF-16BE bytes of a string.
     * @param s The string
     * 
     * @return The bytes.
     */
    private static byte[] getBytes(final String s)
    {
        try
        {
            // UTF-16BE writes two bytes per char and no byte order mark, so equal strings always
            // give equal bytes. For example, "a" gives 00 61.
            return s.getBytes("UTF-16BE");
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new MinetraException(2, e);
        }
    }
    
    
    /**
     * Gets a qualified unambiguous name of a node.
     * 
     * @param node The node.
     * 
     * @return Qualified name.
     */
    private static String qualifiedName(final Node node)
    {
        final String nodeName = node.getNodeName();
        final String namespaceURI = node.getNamespaceURI();
        if (namespaceURI == null) 
        {
            return nodeName;
        }
        // For example, namespace "urn:x" and name "a" give "urn:x/a". Nodes without a namespace
        // use the bare name.
        return namespaceURI + '/' + nodeName;
    }
    
    
    /**
     * Represents a single generic name-value pair.
     */
    private static final class Attribute
    {

        /**
         * Creates a new container for a name and value.
         * @param expandedName The attribute name.
         * @param value The attribute value.
         */
        public Attribute(final String expandedName, final String value)
        {
            this.expandedName = expandedName;
            this.value = value;
        }
        
        /**
         * The expanded name of the attribute.
         */
        public final String expandedName;
        /**
         * The value of the attribute.
         */
        public final String value;
        
        /**
         * the raw value of the attribute.
         */
        public String rawValue;
    }
    
    
    /**
     * Updates the MessageDigest with the element's attributes.
     * Attributes are serialized in a predefined order based on their names.
     * 
     * @param md One MessageDigest instance.
     * @param element The element.
     */
    private void hashAttributes(final MessageDigest md, final ElementNode element)
    {
        final ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        for (StoredAttribute attr = element.getFirstAttribute(); attr != null; attr = attr.getSecondRef())
        {
            Attribute attribute = new Attribute(qualifiedName(attr), attr.getValue());
            // The raw value can be null. It is then left out of the digest, and only the value is
            // hashed.
            attribute.rawValue = attr.getRawValue();
            attributes.add(attribute);
        }
        // Sorting by expanded name makes the digest independent of attribute order in the
        // document.
        Collections.sort(attributes, new Comparator<Attribute>()
        {
            @Override
            public int compare(final Attribute o1, final Attribute o2)
            {
                // String.compareTo orders by UTF-16 code unit and is case-sensitive.
                return o1.expandedName.compareTo(o2.expandedName);
            }
        });
        for (final Attribute attribute : attributes)
        {
            md.update(getBytes(attribute.expandedName));
            md.update(getBytes(attribute.value));
            // the raw values are digested as well
            if(attribute.rawValue != null)
            	md.update(getBytes(attribute.rawValue));
        }
    }

}
