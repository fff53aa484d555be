package com.minetra.index.interfaces;

import org.w3c.dom.Document;

/**
 * This interface defines the methods that can be performed on a
 * ContentControlIndex.
 */
public interface MinetraCCIndexIf extends MinetraIndexIf 
{
    /**
     * Index a document.
     * 
     * @param document
     *            The document to index
     * @return whether the document was indexed
     */
    boolean indexDocument( Document document );

    /**
     * Index a document possibly using a special class loader to construct filter
     * classes.
     * 
     * @param document
     *            The document to index
     * @param loader
     *            The class loader to use to create filters
     * @return whether the document was indexed
     */
    boolean indexDocument( Document document, ClassLoader loader );

    /**
     * Remove all indexed nodes of one document from the content control index.
     * 
     * @param document
     *            The document to remove.
     */
    public void removeDocument( Document document );

    /**
     * Returns the name of the node filter associated with this index.
     * 
     * @return the node filter class name
     */
    public String getNodeFilterClassName();
}
