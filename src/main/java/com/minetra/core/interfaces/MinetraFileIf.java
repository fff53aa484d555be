package com.minetra.core.interfaces;

/**
 * MinetraFileIf represents a file.
 *
 */
public interface MinetraFileIf extends MinetraObjectIf {

    /**
     * get File name
     *
     * @return the filename
     */
    public String getFileName();

    /**
     * get Path name
     *
     * @return the pathname
     */
    public String getPathName();

    /**
     * get segment
     *
     * @return the segment
     */
    public MinetraSegmentIf getSegment();

    /**
     * get maximum file size only used when this is a data file the values can be set to -1 for no limits or 0 for driver defaults
     *
     * @return the maximum filesize
     */
    public long getMaxFileSize();

    /**
     * set maximum file size only used when this is a data file
     *
     * @param maxFileSize the new maximum filesize the values can be set to -1 for no limits or 0 for driver defaults
     */
    public void setMaxFileSize(long maxFileSize);

    /**
     * get current filesize, only valid when not attached.
     *
     * @return current filesize
     */
    public long getCurrentFileSize();
}
