package xDB_9_0_1;

/**
 * The binding of an xmlns() pointer part: a prefix and the namespace URI it stands for in the
 * pointer parts that follow.
 */
public class NamespaceBinding {

    private final String prefix;
    private final String namespaceUri;

    public NamespaceBinding(String prefix, String namespaceUri) {
        this.prefix = prefix;
        this.namespaceUri = namespaceUri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    @Override
    public String toString() {
        return "xmlns(" + prefix + "=" + namespaceUri + ")";
    }
}
