package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.core.interfaces.MinetraNamedItemIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

/**
 * The base interface for xDB indexes. This interface defines common methods for
 * all types of indexes.
 */
public interface MinetraIndexIf extends MinetraNamedItemIf, MinetraLockingContextIf
{
	/** Index option: no options */
	public static final int NO_OPTIONS              = 0;

	/** Index option: create a key sorted index on the index.  */
	public static final int KEY_SORTED              = 1;
	
	/** Index option: the index must be unique (see also {@link #isKeySorted()}). */
	public static final int UNIQUE_KEYS             = 4;

	/** Index option: concurrent index. */
	public static final int CONCURRENT              = 0x00000010;

	/** Index option: compressed index (see also {@link #CONCURRENT}).  */
	public static final int COMPRESSED              = 0x00000020;

	/** Index TYPE bitmask. */
	public static final int TYPE_MASK               = 0x0000FF00;
	
	/** Index TYPE: a key of this index is a string (the default). */
	public static final int TYPE_STRING             = 0x00000000;

	/** Index TYPE: a key of this index is an int. */
	public static final int TYPE_INT                = 0x00000100;

	/** Index TYPE: a key of this index is a long. */
	public static final int TYPE_LONG               = 0x00000200;
	
	/** Index TYPE: a key of this index is a float. */
	public static final int TYPE_FLOAT              = 0x00000300;

	/** Index TYPE: a key of this index is a double. */
	public static final int TYPE_DOUBLE             = 0x00000400;

	/** Index TYPE: a key of this index is a dateTime. */
	public static final int TYPE_DATE_TIME          = 0x00000500;

	/** Index TYPE: a key of this index is a date. */
	public static final int TYPE_DATE               = 0x00000600;

	/** Index TYPE: a key of this index is a time. */
	public static final int TYPE_TIME               = 0x00000700;

	/** Index TYPE: a key of this index is a yearMonthDuration. */
	public static final int TYPE_YEAR_MONTH_DURATION= 0x00000D00;

	/** Index TYPE: a key of this index is a dayTimeDuration. */
	public static final int TYPE_DAY_TIME_DURATION  = 0x00000E00;

	/** Index option: for a full text index index all text in elements contained in the element
	 * (otherwise only text in element itself). */
	public static final int FTI_GET_ALL_TEXT        = 0x00100000;

	/** Index option: for full text index include attributes. */
	public static final int FTI_INCLUDE_ATTRIBUTES  = 0x00200000;

	/**
	 * Index option: for a full text index enable to specify phrase searches.
	 */
	public static final int FTI_SUPPORT_PHRASES     = 0x00400000;

	/** Index option: for a full text index enable leading wildcard searches. */
	public static final int FTI_LEADING_WILDCARD_SEARCH = 0x01000000;

	/** Index option: for a full text index enable scoring. */
	public static final int FTI_SUPPORT_SCORING     = 0x02000000;

	/** Index option: for a full text index: if the shared analyzer is used, adjusts text to lowercase. */
	public static final int FTI_SA_ADJUST_TO_LOWERCASE = 0x20000000;

	/** Index option: for a full text index: if the shared analyzer is used, enables filter stop words. */
	public static final int FTI_SA_FILTER_ENGLISH_STOP_WORDS = 0x40000000;
	
	// Predefined index types
	static final int NODE_FILTER_INDEX = 0;
	/**
	 * These codes are what getType() returns, and they are numbered apart from the option bits.
	 * VALUE_INDEX is 4, the same number as the UNIQUE_KEYS option, so a type must never be tested
	 * with option masks. NODE_FILTER_INDEX, declared just above, is 0.
	 */
	public static final int LIBRARY_ID_INDEX = 1;
	public static final int LIBRARY_NAME_INDEX = 2;
	/**
	 * This is the type that addIdAttributeIndex refers to in its documentation.
	 */
	public static final int ID_ATTRIBUTE_INDEX = 3;
	/**
	 * The key type comes from the TYPE_* bits of the options. KEY_SORTED | UNIQUE_KEYS | TYPE_LONG
	 * is 0x205, and masking that with TYPE_MASK leaves 0x200, which is TYPE_LONG. Options with no
	 * type bits give string keys, since TYPE_STRING is 0.
	 */
	public static final int VALUE_INDEX = 4;
	public static final int ELEMENT_NAME_INDEX = 5;
	/**
	 * Unlike ELEMENT_NAME_INDEX, this covers only a given set of names, and
	 * getSelectedElementIndexNames returns that set.
	 */
	public static final int SELECTED_ELEMENT_NAMES_INDEX = 6;
	/**
	 * The tokens come from the analyzer class named by getAnalyzerClassName. The FTI_* option
	 * bits, such as FTI_SUPPORT_PHRASES (0x00400000), sit above TYPE_MASK and do not change the
	 * key type.
	 */
	public static final int FULL_TEXT_INDEX = 7;
	/**
	 * The metadata key being indexed is returned by getMetadataKeyName.
	 */
	public static final int METADATA_VALUE_INDEX = 8;
	/**
	 * Uses both getMetadataKeyName and getAnalyzerClassName.
	 */
	public static final int METADATA_FULL_TEXT_INDEX = 9;
	/**
	 * The indexed path is returned by getPathIndexPath.
	 */
	public static final int PATH_VALUE_INDEX = 10;

	/**
	 * Return the type of the index.
	 * 
	 * @return the index type
	 */
	public int getType();

	/**
	 * Returns an iterator to navigate over all keys in the index. 
	 * For sorted indexes (see {@link #isKeySorted()}), the keys 
	 *   will be returned in ascending order.
	 * 
	 * @return an iterator to navigate over all keys
	 */
	public MinetraIndexKeyIteratorIf getKeys();

	/**
	 * Returns an iterator to navigate over all keys in the index starting from 
	 * a given key to the end of the index.
	 * For sorted indexes (see {@link #isKeySorted()}), the keys 
	 *   will be returned in ascending order.
	 * 
	 * @param key the key indicating where in the index to start
	 * @return an iterator to navigate over the keys starting from the given key
	 */
	public MinetraIndexKeyIteratorIf getKeysFrom(Object key);

	/**
	 * Returns an iterator to navigate over all keys last to first in the index.
	 * 
	 * @return an iterator to navigate over all keys
	 */
	public MinetraIndexKeyIteratorIf getKeysDescending();

	/**
	 * Returns an iterator to navigate over the keys last to first in the index,
	 * starting from the given key.
	 *
	 * @param key the key indicating where in the index to start
	 * @return an iterator to navigate over the keys in descending order
	 */
	public MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key);

	/**
	 * Returns an iterator with all nodes corresponding to the specified key. 
	 * 
	 * @param key a key
	 * @return an iterator with nodes corresponding to the specified key
	 */
	public MinetraNodeIteratorIf getNodesByKey(Object key);

	/**
	 * Returns a node corresponding to the specified key. 
	 * 
	 * @param key
	 *            the key of the node to retrieve
	 * @return a node corresponding to the specified key
	 */
	public MinetraNodeIf getNodeByKey(Object key);

	/**
	 * Returns the options used for this index. 
	 * <p>
	 * Note that this is the
	 * sum of all individual options as defined in {@link MinetraIndexIf}.
	 * 
	 * @return the options of the index
	 */
	public int getOptions();

	/**
	 * Indicates whether the entries in this index are sorted by value.
	 * 
	 * @return true if entries are sorted by value, false otherwise
	 */
	public boolean isKeySorted();

	/**
	 * Returns the namespace uri of the stored nodes.
	 * 
	 * @return namespace uri of the stored nodes
	 */
	public String getElementURI();

	/**
	 * Returns the name of the stored nodes.
	 * 
	 * @return name of the stored nodes
	 */
	public String getElementName();

	/**
	 * Returns the namespace uri of the key attribute.
	 * 
	 * @return namespace uri of the key attribute
	 */
	public String getAttributeURI();

	/**
	 * Returns the name of the key attribute.
	 * 
	 * @return name of the key attribute
	 */
	public String getAttributeName();

	/**
	 * Returns the selected element names of an element name index.
	 * 
	 * @return the selected element names
	 */
	public String[] getSelectedElementIndexNames();

	/**
	 * Returns the metadata key name of a metadata index.
	 * 
	 * @return the metadata key name
	 */
	public String getMetadataKeyName();

	/**
	 * Returns the name of the used analyzer class for the given index.
	 * 
	 * @return the analyzer class name
	 */
	public String getAnalyzerClassName();

	/**
	 * Returns the path index path for a path index.
	 * 
	 * @return the path index path
	 */
	public String getPathIndexPath();

	/**
	 * Rebuild the index.
	 */
	public void rebuildIndex();

	/**
	 * Update the statistics of the index.
	 */
	public void updateStatistics();

	/**
	 * Returns the number of storage pages that this index uses.
	 * 
	 * @return the number of storage pages
	 */
	public long getStoragePages();
}
