/*
 * Turns the declaration elements below a stored DTD's root back into DTD text. write walks the
 * root's direct children in document order. writeNode copies comments and processing instructions
 * as they stand and hands element children to writeDeclaration. writeDeclaration chooses the
 * markup by the element's name, with any "ext:" prefix removed, and reads each field through get.
 * Every literal goes through quote. Other node kinds, and elements of an unknown kind, produce no
 * output.
 */
package xDB_9_0_1;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the declarations of a stored DTD (see {@link DtdBuilder} for their form) back as DTD
 * text, one declaration a line, in the order in which they are stored.
 */
public final class DtdWriter {

    private final StringBuilder out = new StringBuilder();
    private final String newLine;

    private DtdWriter(String newLine) {
        this.newLine = newLine;
    }

    /**
     * Returns the DTD text of the declarations below the given root element; an absent root gives
     * an empty DTD.
     */
    public static String write(Element root) {
        // Each call gets a fresh writer, so the output of separate calls never mixes, and the line
        // separator is always a single line feed.
        DtdWriter writer = new DtdWriter("\n");
        if (root != null) {
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                writer.writeNode(child);
            }
        }
        return writer.out.toString();
    }

    private void writeNode(Node node) {
        switch (node.getNodeType()) {
            case Node.COMMENT_NODE:
                out.append("<!--").append(node.getNodeValue()).append("-->").append(newLine);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE: {
                out.append("<?").append(node.getNodeName());
                String data = node.getNodeValue();
                if (data != null && data.length() > 0) {
                    out.append(' ').append(data);
                }
                out.append("?>").append(newLine);
                break;
            }
            case Node.ELEMENT_NODE:
                writeDeclaration((Element) node);
                break;
            default:
                break;
        }
    }

    private void writeDeclaration(Element decl) {
        // Elements created without namespace support have no local name and keep any prefix in the
        // tag name, so the "ext:" prefix is cut off next.
        String kind = decl.getLocalName() != null ? decl.getLocalName() : decl.getTagName();
        if (kind.startsWith("ext:")) {
            kind = kind.substring(4);
        }
        String name = decl.getAttribute("name");
        if ("element".equals(kind)) {
            // A declaration with no stored content model is written as ANY, so the output is still
            // a complete element declaration.
            String model = get(decl, ElementDeclaration.CONTENT_MODEL);
            out.append("<!ELEMENT ").append(name).append(' ')
                    .append(model == null ? "ANY" : model).append('>').append(newLine);
        } else if ("attribute".equals(kind)) {
            writeAttribute(decl, name);
        } else if ("entity".equals(kind)) {
            writeEntity(decl, name);
        } else if ("notation".equals(kind)) {
            out.append("<!NOTATION ").append(name);
            writeExternalId(decl, true);
            out.append('>').append(newLine);
        }
    }

    private void writeAttribute(Element decl, String name) {
        String type = get(decl, AttributeDeclaration.TYPE);
        String defaultType = get(decl, AttributeDeclaration.DEFAULT_TYPE);
        String defaultValue = get(decl, AttributeDeclaration.DEFAULT_VALUE);
        out.append("<!ATTLIST ").append(get(decl, AttributeDeclaration.ELEMENT)).append(' ')
                .append(name).append(' ').append(type == null ? "CDATA" : type);
        if (defaultType != null) {
            out.append(' ').append(defaultType);
        }
        // A default value is written only when the default kind is fixed or absent. When both the
        // kind and the value are missing, #IMPLIED is written: e.g. type, kind and value all
        // absent give "<!ATTLIST e a CDATA #IMPLIED>".
        if (defaultValue != null && !"#IMPLIED".equals(defaultType)
                && !"#REQUIRED".equals(defaultType)) {
            out.append(' ');
            quote(defaultValue);
        } else if (defaultType == null) {
            out.append(" #IMPLIED");
        }
        out.append('>').append(newLine);
    }

    private void writeEntity(Element decl, String name) {
        out.append("<!ENTITY ");
        // A stored name starting with '%' marks a parameter entity, written as "% name" with the
        // space the syntax needs.
        if (name.startsWith("%")) {
            out.append("% ").append(name.substring(1));
        } else {
            out.append(name);
        }
        String value = get(decl, DtdBuilder.VALUE);
        // An internal value takes precedence; only an entity without one gets an external
        // identifier and possibly an NDATA notation.
        if (value != null) {
            out.append(' ');
            quote(value);
        } else {
            writeExternalId(decl, false);
            String notation = get(decl, DtdBuilder.NOTATION_NAME);
            if (notation != null) {
                out.append(" NDATA ").append(notation);
            }
        }
        out.append('>').append(newLine);
    }

    /**
     * Writes PUBLIC "p" "s", SYSTEM "s", or for a notation also PUBLIC "p" alone.
     */
    private void writeExternalId(Element decl, boolean notation) {
        String publicId = get(decl, DtdBuilder.PUBLIC_ID);
        String systemId = get(decl, DtdBuilder.SYSTEM_ID);
        if (publicId != null) {
            out.append(" PUBLIC ");
            quote(publicId);
            if (systemId != null) {
                out.append(' ');
                quote(systemId);
            } else if (!notation) {
                out.append(" \"\"");
            }
        } else {
            // Without a public id, SYSTEM is still written, with an empty literal if no system id
            // is stored.
            out.append(" SYSTEM ");
            quote(systemId == null ? "" : systemId);
        }
    }

    /**
     * Quotes a literal with '"', or with '\'' when it holds '"' only; a literal holding both gets
     * its '"' as a character reference.
     */
    private void quote(String value) {
        // For example, a"b is written as 'a"b', and a"b'c as "a&#34;b'c".
        if (value.indexOf('"') < 0) {
            out.append('"').append(value).append('"');
        } else if (value.indexOf('\'') < 0) {
            out.append('\'').append(value).append('\'');
        } else {
            out.append('"').append(value.replace("\"", "&#34;")).append('"');
        }
    }

    private static String get(Element decl, String qualifiedName) {
        // Takes the part after the first colon, or the whole name when there is none, since
        // indexOf then gives -1. An attribute in the extension namespace wins over one stored
        // under the literal prefixed name. Null, not DOM's empty string, marks an absent attribute
        // so callers can apply their own defaults.
        String localName = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
        if (decl.hasAttributeNS(DtdBuilder.EXTENSION_NS, localName)) {
            return decl.getAttributeNS(DtdBuilder.EXTENSION_NS, localName);
        }
        if (decl.hasAttribute(qualifiedName)) {
            return decl.getAttribute(qualifiedName);
        }
        return null;
    }
}
