package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * Common contract for anything stored in a library: documents, blobs and libraries all extend it.
 * Every child can be locked, indexed, versioned and given metadata. getId returns -1 once the
 * object no longer exists, so check for that before using a cached child.
 */
public interface MinetraLibraryChildIf extends MinetraNodeIf, MinetraLockingContextIf, DocumentTraversal
{
	/**
	 * Returns an XPointer.
	 * Uses a graph search.
	 */
	public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query);

	/**
	 * Returns any kind of library child, so callers must test the actual type before casting.
	 */
	public MinetraLibraryChildIf getByPath(String path);

	public MinetraAuthorityIf getAuthority();

	/**
	 * Get the (local) creation time of this library child.
	 * If this object has a foreign id, the create time may be older than it's actual
	 * creation time in the library it came from.
	 * @return the creation time.
	 */
	public Date getCreated();

	/**
	 * @return String containing description of library.
	 */
	public String getDescription();

	/**
	 * @return the (local) unique id of the object, or -1 when the object doesn't exist anymore.
	 */
	public long getId();

	/**
	 * Gets last modified Date.
	 *
	 * @return last modified Date
	 */
	public Date getLastModified();

	/**
	 * Get name of library child.
	 */
	public String getName();

	/**
	 *	Gets the library the library node is stored in.
	 */
	public MinetraLibraryIf getOwnerLibrary();

	/**
	 * Queries if this library child locks with its parent.
	 * @return true if it does
	 * @see com.minetra.core.interfaces.MinetraLockingContextIf for more information.
	 */
	public boolean locksWithParent();

	/**
	 * Unlocks this library child from its parent.
	 * <p>relevant transaction context: read or write.</p>
	 * @see #locksWithParent
	 */
	public void unlockFromParent(boolean disableConstraints);

	/**
	 * Sets the node's description text.
	 */
	public void setDescription(String newDescription);

	/**
	 * Sets the node's name.
	 */
	public void setName(String newName);

	public String getFullPath();

	public MinetraIndexListIf getIndexList();

	public MinetraIndexAdderIf getIndexAdder();

	/**
	 * Gets the options value.
	 */
	public int getOptions();

	/**
	 * Serializes xml of object
	 */
	public void serialize(OutputStream out) throws IOException;

	/**
	 * Metadata map of this child. The boolean overload controls recursion.
	 */
	public MinetraMetadataMapIf getMetadata();
	public MinetraMetadataMapIf getMetadata(boolean recurse);

	/**
	 * Gets the associated MinetraVersionIf object.
	 */
	public MinetraVersionIf getMinetraVersion();

	/**
	 * Make this object versionable.
	 *
	 * This method is a no-op if the object is already versionable.
	 *
	 * <p>The returned object can then by used to create versions on this object.</p>
	 * @see com.minetra.versioning.interfaces.MinetraVersionIf
	 */
	public MinetraVersionIf makeVersionable();

	/**
	 * Returns the storage pages the receiver (full) is using, 0 when operation is not supported.
	 */
	public long getStoragePages();

	/**
	 * Narrowed to MinetraLibraryIf because the parent of a library child, if there is one, is always
	 * a library.
	 */
	public MinetraLibraryIf getParentNode();

	/**
	 * Returns the previous sibling library node (of this node)
	 * or null if there is no previous sibling library node.
	 */
	public MinetraLibraryChildIf getPreviousSibling();

	/**
	 * Returns the next sibling library node (of this node)
	 * or null if there is no next sibling library node.
	 */
	public MinetraLibraryChildIf getNextSibling();
}
