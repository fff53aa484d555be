/*
 * Tests DOM nodes against a qualified name in which either the namespace or the local part may be
 * "*". Until resolveCodes is called, the matchers compare strings taken from the node. After it
 * has run against a parent's name base, they compare integer name codes and cast nodes to
 * StoredAttribute or ElementNode, and xmlnsCode leaving -4 is what switches the mode. Attribute
 * matching never accepts attributes in the xmlns namespace, so namespace declarations stay out of
 * results; element matching does not filter them.
 */
package xDB_9_0_1;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

public final class QNameMatcher
{
    private final QName qname;

    // name codes: -3 is a wildcard, -4 is not resolved
    private int namespaceCode;
    private int localNameCode;
    private int xmlnsCode;

    public QNameMatcher(QName qname)
    {
        this.qname = qname;
        // For QName("*", "id") the namespace code starts at -3 and the local code at -4;
        // resolveCodes replaces only codes that are not -3.
        namespaceCode = ("*".equals(qname.getNamespaceURI()) ? -3 : -4);
        localNameCode = ("*".equals(qname.getLocalPart()) ? -3 : -4);
        this.xmlnsCode = -4;
    }

    private String getNamespaceURI()
    {
        final String namespace = qname.getNamespaceURI();
        // An empty namespace URI counts as no namespace, so it compares equal to a node whose
        // getNamespaceURI is null.
        return namespace.length() == 0 ? null : namespace;
    }

    public boolean resolveCodes(Item parent)
    {
        final NameBase namebase = parent.getNameBase();

        if (this.namespaceCode != -3)
        {
            this.namespaceCode = namebase.get(getNamespaceURI());
        }
        if (this.localNameCode != -3)
        {
            this.localNameCode = namebase.get(qname.getLocalPart());
        }
        // Once this is resolved, the matchers compare name codes instead of strings, and they cast
        // nodes to StoredAttribute or ElementNode.
        this.xmlnsCode = namebase.get("http://www.w3.org/2000/xmlns/");

        // Returns false when either name resolved to -2 in this name base. The codes and xmlnsCode
        // are stored either way, so the matchers use code comparison even then.
        return (this.namespaceCode != -2 && this.localNameCode != -2);
    }

    public boolean matchesNode(Node node)
    {
        if (this.xmlnsCode != -4)
        {
            StoredAttribute attr = (StoredAttribute)node;
            // attribute name matching
            if (this.localNameCode != -3)
            {
                if (this.localNameCode != attr.getLocalNameCode())
                {
                    return false;
                }
            }
            int uricode = attr.getUriCode();
            if (this.namespaceCode == -3)
            {
                if (uricode == this.xmlnsCode)
                {
                    return false;
                }
            }
            else if (this.namespaceCode == uricode)
            {
                if (uricode == this.xmlnsCode)
                {
                    return false; // prevent returning ns declarations when using namespace
                }
            }
            else
            {
                return false; // names don't match
            }
        }
        else
        {
            // attribute name matching
            if (this.localNameCode != -3)
            {
                String name = node.getLocalName();
                if (name == null)
                {
                    // Nodes without a local name, as DOM Level 1 creation methods produce, are
                    // matched by their node name instead.
                    name = node.getNodeName();
                }
                if (!name.equals(qname.getLocalPart()))
                {
                    return false;
                }
            }
            // namespace matching
            String ns = node.getNamespaceURI();
            if (ns == null)
            {
                // A node with no namespace matches only a namespace wildcard or a QName whose
                // namespace is empty.
                if (this.namespaceCode != -3 && getNamespaceURI() != null)
                {
                    return false; // names don't match
                }
            }
            else if ((this.namespaceCode != -3 && !ns.equals(getNamespaceURI())) ||
                     ns.equals("http://www.w3.org/2000/xmlns/"))
            {
                return false; // names don't match
            }
        }
        return true;
    }

    public boolean matchesElementNode(Node node)
    {
        if (xmlnsCode != -4)
        {
            ElementNode elem = (ElementNode)node;
            if (this.localNameCode != -3)
            {
                if (this.localNameCode != elem.getLocalNameCode())
                {
                    return false;
                }
            }
            // Unlike attributes, elements in the xmlns namespace are not filtered out here.
            if (this.namespaceCode != -3)
            {
                if (this.namespaceCode != elem.getUriCode())
                {
                    return false;
                }
            }
        }
        else
        {
            if (this.localNameCode != -3)
            {
                String name = node.getLocalName();
                if (name == null)
                {
                    name = node.getNodeName();
                }
                if (!name.equals(qname.getLocalPart()))
                {
                    return false;
                }
            }


            // namespace matching
            if (this.namespaceCode != -3)
            {
                String ns = node.getNamespaceURI();
                if (ns == null)
                {
                    if (getNamespaceURI() != null)
                    {
                        return false; // names don't match
                    }
                }
                else if (!ns.equals(getNamespaceURI()))
                {
                    return false; // names don't match
                }
            }
        }
        return true;
    }

    public boolean isExact()
    {
        // True only when neither part is a wildcard, e.g. false for {*}item and for {urn:x}*.
        return (this.namespaceCode != -3 && this.localNameCode != -3);
    }

    @Override
    public String toString()
    {
        return qname.toString();
    }

}
