package xDB_9_0_1;

/**
 * A qualified name as written in an XPath expression: a name test of a step, the name of a
 * variable or a function. The prefix has been resolved to its namespace URI when the expression
 * was compiled; a name without prefix has the empty namespace URI.
 */
public class NameTest {

    private final String namespaceUri;
    private final String localPart;
    private final String prefix;

    public NameTest(String namespaceUri, String localPart, String prefix) {
        this.namespaceUri = namespaceUri == null ? "" : namespaceUri;
        this.localPart = localPart;
        this.prefix = prefix == null ? "" : prefix;
    }

    public NameTest(String namespaceUri, String localPart) {
        this(namespaceUri, localPart, null);
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public String getLocalPart() {
        return localPart;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The name as written: prefix:local, or local alone. */
    public String getName() {
        return prefix.length() == 0 ? localPart : prefix + ":" + localPart;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NameTest)) {
            return false;
        }
        NameTest other = (NameTest) o;
        return namespaceUri.equals(other.namespaceUri) && localPart.equals(other.localPart);
    }

    @Override
    public int hashCode() {
        return namespaceUri.hashCode() * 31 + localPart.hashCode();
    }

    @Override
    public String toString() {
        return namespaceUri.length() == 0 ? localPart : "{" + namespaceUri + "}" + localPart;
    }
}
