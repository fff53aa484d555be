package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * MinetraSegmentIf represents an xDB segment.
 *
 */
public interface MinetraSegmentIf extends MinetraObjectIf {

  /**
   * the state of the segment.
   */
  public static enum SegmentState {
    /** Segment should join federation without being attached
     * for reading
     */
    DETACH_POINT,
    /** Segment is detached. */
    DETACHED,
    /** Segment/file should be read-only. */
    READ_ONLY,
    /** Segment/file should be read/write. */
    READ_WRITE
  };

  /**
   * the usage of the segment.
   */
  public static enum SegmentUsage {
    /** was never used. */
    UNUSED,
    /** segment was used, but contains objects that cannot be detached */
    NON_DETACHABLE,
    /** segment is ready for detaching */
    DETACHABLE
  };

  /**
   * add file to the segment.
   *
   * @param fileName must be a valid filename
   * @param maxFileSize the maximum file size of this file. The values can be set to -1 for no limits or 0 for the previous set default value.
   * @return the newly created file or null in case of an existing file.
   */
  public MinetraFileIf addFile(final String fileName, final long maxFileSize);

  /**
   * returns database in which this segment lives.
   *
   * @return The database object.
   */
  public MinetraDatabaseIf getDatabase();

  /**
   * returns default file.
   *
   * @return the default file
   */
  public MinetraFileIf getDefaultFile();

  /**
   * returns file iterator.
   *
   * @return an iterator containing all the files in this segment.
   */
  public IterableIterator<? extends MinetraFileIf> getFiles();

  /**
   * returns free space on disk for this segment, or java.lang.Long.MAX_VALUE if
   *         disk space could not be obtained, or if there was no limit to the free space.
   *
   * @return free space on disk
   */
  public long getFreeSpace();

  /**
   * returns the segment id  of this segment.
   *
   * @return the segment id
   */
  public String getId();

  /**
   * Deletes segment.
   */
  public void delete();

  /**
   * the state of this segment.
   *
   * @return state of the segment.
   */
  public SegmentState getState();

  /**
   * returns usage of this segment.
   *
   * @return the usage of this segment.
   */
  public SegmentUsage getUsage();

  /**
   * Return whether or not all data in this segment is
   * temporary data.
   *
   * @return true/false whether this segment contains only temporary data
   */
  public boolean isTemporary();

}
