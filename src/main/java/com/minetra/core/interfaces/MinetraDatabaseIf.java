package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * MinetraDatabaseIf represents an xDB database
 *
 */
public interface MinetraDatabaseIf extends MinetraLockingContextIf {

    /**
     * name of the default segment
     */
    String DEFAULT_SEGMENT_NAME    = "default";

    /**
     * name of the ram segment
     */
    String RAM_SEGMENT_NAME        = "RAM_SEGMENT_NAME";

    /**
     * return the name.
     *
     * @return name of the database.
     */
    public String getName();

    /**
     * renames the database.
     *
     * @param name replace the name of the database
     */
    public void renameDatabase(final String name);

    /**
     * returns root library.
     *
     * @return root library.
     */
    public MinetraLibraryIf getRoot();

    /**
     * returns user list.
     *
     * @return user list.
     */
    public MinetraUserListIf getUserList();

    /**
     * returns group list.
     *
     * @return group list.
     */
    public MinetraGroupListIf getGroupList();

    /**
     * creates a new segment.
     *
     * @param name
     *            name of the segments
     * @param path
     *            path for the segment
     * @param maxFileSize
     *            maximum size of the file, choose a default or -1 for no limit
     */
    public MinetraSegmentIf createSegment(final String name, final String path, final long maxFileSize);

    /**
     * creates a temporary data segment.
     *
     * @param name
     *            name of the segments
     * @param path
     *            path for the segment
     * @param maxFileSize
     *            maximum size of the file, choose a default or -1 for no limit
     */
    public MinetraSegmentIf createTemporaryDataSegment(final String name, final String path, final long maxFileSize);

    /**
     * returns default segment.
     *
     * @return default segment.
     */
    public MinetraSegmentIf getDefaultSegment();

    /**
     * returns <code>true</code> if the given named segment exists in this database.
     *
     * @param name
     *            the name of the segment.
     */
    public boolean hasSegment(String name);

    /**
     * returns segment.
     *
     * @param name
     *            the name of the segment.
     * @return returns segment with the given name.
     * @see #createSegment(String, String, long)
     */
    public MinetraSegmentIf getSegment(String name);

    /**
     * returns segment iterator.
     *
     * @return return an iterator for segments
     */
    public IterableIterator<? extends MinetraSegmentIf> getSegments();

    /**
     * sets temporary data segment.
     *
     * @param segment
     *            the new segment to be used for temporary data.
     */
    public void setTemporaryDataSegment(final String segment);

    /**
     * returns name of the temporary data segment.
     *
     * @return return name of the temporary data segment.
     */
    public String getTemporaryDataSegment();

    /**
     * Creates a <code>MinetraDeserializeOptionsIf</code> object that can be
     * used to fine-tune the behaviour of the deserialization methods.
     */
    public MinetraDeserializeOptionsIf createDeserializerOptions();

    /**
     * deserializes a library.
     *
     * @param xis
     *            the XBF input stream
     */
    public void deserializeRootLibrary(InputStream xis) throws IOException;

    /**
     * deserializes a library.
     *
     * @param xis
     *            the XBF input stream
     * @param options
     *            object reflecting properties for the deserialization
     */
    public void deserializeRootLibrary(InputStream xis, MinetraDeserializeOptionsIf options) throws IOException;

    /**
     * serializes the user list.
     *
     * @param outputstream
     *            serialize current user list and empty groups
     */
    public void serializeUsers(OutputStream outputstream) throws IOException;

    /**
     * deserializes a user list.
     *
     * @param inputStream
     *            the serialized user list and groups
     */
    public void deserializeUsers(final InputStream inputStream) throws IOException;

    /**
     * deserializes a user list.
     *
     * @param inputStream
     *            the serialized user list and groups
     * @param options
     * 			object reflecting properties for the deserialization
     */
    public void deserializeUsers(final InputStream inputStream, final MinetraDeserializeOptionsIf options) throws IOException;

    /**
     * returns configuration file for this database.
     *
     * @return document containing configuration.
     */
    public Document getConfigurationFile();

}
