package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.as.DOMImplementationAS;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Library node: a container for documents, blobs and other libraries that also acts as a DOM
 * implementation, so documents are created through it. The short option constants are distinct
 * bits (1, 4, 64, 128, 256) and can be combined with |. For example, CONCURRENT_LIBRARY |
 * DETACHABLE_LIBRARY = 384.
 */
public interface MinetraLibraryIf extends MinetraLibraryChildIf, MinetraDOMImplementationIf, DocumentTraversal, DOMImplementationAS
{
	/**
	 * Use this constant value when setting a node locking level on a library.
	 * This is the naming closest to the previous lock_library level.
	 */
	public static final short LOCK_WITH_PARENT = 1;

	/**
	 * Use this constant value when setting a node locking level on a library
	 * a child document cannot be locked with respect to it's parent library.
	 */
	public static final short DOCUMENTS_DO_NOT_LOCK_WITH_PARENT = 4;

	/**
	 * This option makes a namebase instance concurrent.
	 */
	public static final short CONCURRENT_NAMEBASE = 64;
	
	/**
	 * This option makes a library instance concurrent.
	 */
	public static final short CONCURRENT_LIBRARY = 128;
	/**
	 * This option makes a library detachable.
	 */
	public static final short DETACHABLE_LIBRARY = 256;

	/**
	 * The parser option flags are single bits and combine with |. For example,
	 * PARSER_NO_VALIDATION | PARSER_NAMESPACES_ENABLED = 0x03.
	 */
	public static final int PARSER_NO_VALIDATION =		0x01;
    public static final int PARSER_NAMESPACES_ENABLED =	0x02;
    public static final int PARSER_KEEP_WHITESPACES =	0x04;
    /** @deprecated - This option is no longer supported. */
    public static final int PARSER_NORMALIZE =			0x08;
    /** @deprecated - This is a dupe of PARSER_IGNORE_CATALOG */
    public static final int PARSER_IGNORE_PUBLIC_ID =	0x10;
    /**
     * Same bit as the deprecated PARSER_IGNORE_PUBLIC_ID, so an options value cannot tell the two
     * apart.
     */
    public static final int PARSER_IGNORE_CATALOG =		0x10;
    public static final int PARSER_OMIT_ENTITY_REFERENCES = 0x20;
    /**
     * Parse as PSVI.
     */
    public static final int PARSER_PSVI =				0x40;

	/**
	 * @return a new library node.
	 */
	public MinetraLibraryIf createLibrary();

	/**
	 * Create a new library node.
	 * @param options flags indicating the lock type.
	 */
	public MinetraLibraryIf createLibrary(int options);

	/**
	 * Create a new library node.
	 * @param options flags indicating the lock type.
	 * @param encodedLockAttribute an other lock attribute/value pair to set on the new library.
	 */
	public MinetraLibraryIf createLibrary(int options, String encodedLockAttribute);

	/**
	 * <p> Returns new psvi document with qualified name <code>qualifiedName</code> and doctype <code>doctype</code>
	 * with namespace <code>namespaceURI</code>.</p>
	 */
	public MinetraDocumentIf createDocumentPSVI(String namespaceURI, String qualifiedName, DocumentType doctype);

	public MinetraCatalogIf getCatalog();

	/**
	 * @return true if the library has a local catalog
	 */
	public boolean hasLocalCatalog();

	/**
	 * The int overload passes extra options when the local catalog is created.
	 */
	public void addLocalCatalog();
	public void addLocalCatalog(int options);
	public void removeLocalCatalog();

	/**
	 * @return a child of this MinetraLibrary, or null if id doesn't exist.
	 */
	public MinetraLibraryChildIf get(long id);

	/**
	 * Use this method to test if object with id exists.
	 * @return a child of this MinetraLibrary, or null if id doesn't exist.
	 */
	public MinetraLibraryChildIf get(long id, int options);

	/**
	 * @return a child of this MinetraLibrary, or null if the name doesn't exist.
	 */
	public MinetraLibraryChildIf get(String name);

	/**
	 * Use this method to test if object named name exists.
	 * @return a child of this MinetraLibrary, or null if the name doesn't exist.
	 */
	public MinetraLibraryChildIf get(String name, int options);

	/**
	 * @return the number of documents and libraries in this library.
	 */
	public int getNumChildren();

	public MinetraDatabaseIf getDatabase();

	/**
	 * Inherited from the DOM side and returns an MinetraNodeIf. adoptNode instead returns a library
	 * child.
	 */
	public MinetraNodeIf importNode(Node arg0, boolean arg1);

	/**
	 * Makes a preexisting document a child of this library.
	 */
	public MinetraLibraryChildIf adoptNode(Node n);

	/**
	 * Each parse source has a variant with an int options argument.
	 */
	public MinetraDocumentIf parseDocument(URL url) throws SAXException;
	public MinetraDocumentIf parseDocument(URL url, int options) throws SAXException;

	public MinetraDocumentIf parseDocument(InputSource src) throws SAXException;
	public MinetraDocumentIf parseDocument(InputSource src, int options) throws SAXException;

	public boolean nameExists(String name);

	public IterableIterator<? extends MinetraVersionSpaceIf> getVersionSpaces();
	
	public MinetraVersionSpaceIf importVersionSpace(MinetraVersionSpaceIf vs);

	public String getChildSegmentId();

	public void setChildSegmentId(String segmentId);

	public MinetraDeserializeOptionsIf createDeserializerOptions();
	public MinetraLibraryChildIf deserialize(InputStream in) throws IOException;
	public MinetraLibraryChildIf deserialize(InputStream in, MinetraDeserializeOptionsIf opts) throws IOException;

	public BlockingQueue<MinetraLibraryChildIf> asBlockingQueue();

	public MinetraLibraryChildIf getFirstChild();
	public MinetraLibraryChildIf getLastChild();
	public IterableIterator<? extends MinetraLibraryChildIf> getChildren();

	public boolean isDetachable();
	/**
	 * detach returns a collection of strings, and attach takes a detached parent version id.
	 */
	public Collection<String> detach();
	public MinetraLibraryIf attach(String detachedParentVersionId);

	public void backup(WritableByteChannel channel);

	/**
	 * A library is always in one of the two LibraryState values.
	 */
	public void setState(LibraryState state);
	public LibraryState getState();

	public boolean getNonSearchable();
	public void setNonSearchable(boolean state);
	
	public Collection<String> getAllSegmentIds();

	/**
	 * Only two states exist, so a library is either read-only or read-write.
	 */
	public static enum LibraryState {
		READ_ONLY, READ_WRITE
	}
}
