package xDB_9_0_1;

/**
 * Base class for expressions that refer to a qualified name or a plain name.
 */
public abstract class NameReference extends AbstractNodeSet {

    public NameTest qualifiedName;
    public String text;

    /**
     * These indices are transient, so they must be set again through resolveIndices after
     * deserialization.
     */
    public transient int localPartIndex;
    public transient int namespaceIndex;

    public NameReference(NameTest qname) throws QueryException {
        qualifiedName = qname;
    }

    public NameReference(String name) throws QueryException {
        text = name;

    }

    /**
     * Requires the NameTest constructor. After the String constructor qualifiedName is null and
     * this call fails.
     */
    public void resolveIndices(NameBase nb) {
        localPartIndex = nb.get(qualifiedName.getLocalPart());
        namespaceIndex = nb.get(qualifiedName.getNamespaceUri());

    }



}
