package xDB_9_0_1;

/**
 * Receives the entity events of a document build that the stored DTD needs.
 */
public interface DtdListener {

    /**
     * The encoding with which the external entity of the given name is read.
     */
    public void setEntityEncoding(String name, String encoding);

    /**
     * The text declaration of the external entity of the given name.
     */
    public void setEntityDecl(String name, String version, String encoding);

    /**
     * An entity reference node was completed.
     */
    public void endEntity(EntityRefNode entityRef);
}
