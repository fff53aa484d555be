package com.minetra.index.interfaces;

/**
 * This interface defines methods specific for indexes in the process of being built.
 */
public interface MinetraIndexAdderIf extends MinetraIndexListIf
{
    /**
     * Rebuild the index on the contents of all documents.
     * @param index The index to recreate.
     */
    public void rebuildIndex( MinetraIndexIf index );

    /**
     * Add each index that has been previously added to the indexadder.
     */
    public void doAddIndexes();

    /**
     * Returns the maximum number of bytes used by the indexadder
     * 
     * @return the maximum number of bytes
     */
    public long getMaxBytesUsed();

    /**
     * Set the maximum of bytes that the indexadder may use
     * 
     * @param maxBytesUsed
     *            The maximum amount of bytes
     */
    public void setMaxBytesUsed( long maxBytesUsed );
}
