package com.minetra.core.interfaces;

/**
 * MinetraLockingContextIf represents an item that can be locked in a specific mode
 *
 */
public interface MinetraLockingContextIf extends MinetraObjectIf {
    /** locked in read mode */
    public static final int READ   = 0;
    /** locked in write mode */
    public static final int WRITE  = 1;
    /** locked in update mode */
    public static final int UPDATE = 2;


    /**
     * This is the method which will be used to lock individual objects.
     * For an overview of what the meanings are for different lock modes
     * &amp; on which object types they are used consult <u>XOS</u>.
     *
     * @param lockMode
     *            -can be one of the following: READ, UPDATE or WRITE
     */
    public void lock(int lockMode);

    /**
     * tries to get locking context
     *
     * @return long the locking context
     */
    public long getLockingContextId();

    /**
     * Return the segment this DB object is living in.
     *
     * @return the segment
     */
    public MinetraSegmentIf getSegment();

}
