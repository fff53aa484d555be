package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ListIterator;

/**
 * View and manage the set of indexes on a collection.
 */
public interface MinetraIndexListIf extends MinetraObjectIf
{

	/**
	 * Returns the index with the given name.
	 * 
	 * @param name the name of the index
	 * @return the index with the given name
	 */
	public MinetraIndexIf getIndex( String name );

	/**
	 * Returns an iterator over all the indexes in this collection.
	 * 
	 * @return an iterator over all indexes 
	 */
	public IterableIterator<? extends MinetraIndexIf> iterator();
	
	/**
	 * Returns a list iterator over all the indexes in this collection.
	 * 
	 * @return a list iterator over all indexes 
	 */
	public ListIterator<? extends MinetraIndexIf> listIterator();
	
	/**
	 * Creates a content control index that uses a node filter.
	 *
	 * @param name the name of the new content control index 
	 * @param nodeFilterClassName The class name (with package) of
	 *        the node filter that the index uses
	 * @return the new index
	 */
	public MinetraCCIndexIf addNodeFilterIndex( String name, String nodeFilterClassName);

	/**
	 * Creates a content control index that uses a node filter.
	 * 
	 * @param name the name of the new content control index
	 * @param nodeFilterClassName The class name (with package) of
	 *        the node filter that the index uses
	 * @param options the index options
	 * @return the new index
	 * @see MinetraIndexIf#NODE_FILTER_INDEX
	 */
	public MinetraCCIndexIf addNodeFilterIndex( String name, String nodeFilterClassName, int options);

	/**
	 * Create an index on ID attributes.
	 * 
	 * @param name the name of the new index
	 * @return the new index
	 * @see MinetraIndexIf#ID_ATTRIBUTE_INDEX
	 */
	public MinetraIndexIf addIdAttributeIndex( String name );

	/**
	 * Create an index on ID attributes.
	 * 
	 * @param name the name of the new index
	 * @param options the index options
	 * @return the new index
	 * @see MinetraIndexIf#ID_ATTRIBUTE_INDEX
	 */
	public MinetraIndexIf addIdAttributeIndex( String name, int options);

	/**
	 * Create an index on the value of a certain element.
	 * It is possible to either use the attribute value of one of the attributes
	 * of the element in the index, or use the element value in the
	 * index. In the former case, parameters <code>attributeURI</code>
	 * and <code>attributeName</code> name the attribute, in the
	 * latter these parameters must be <code>null</code>.
	 * 
	 * @param name the name of the new index
	 * @param elementURI namespace uri of the element to index
	 * @param elementName name of the element to index
	 * @param attributeURI the namespace uri of the attribute to index
	 * @param attributeName the name of the attribute to index
	 * @return the new index
	 */
	public MinetraIndexIf addValueIndex( String name, String elementURI, String elementName, String attributeURI, String attributeName );

	/**
	 * Create an index on the value of a certain element.
	 * It is possible to either use the attribute value of one of the attributes
	 * of the element in the index, or use the element value in the
	 * index. In the former case, parameters <code>attributeURI</code>
	 * and <code>attributeName</code> name the attribute, in the
	 * latter these parameters must be <code>null</code>.
	 * 
	 * @param name the name of the new index
	 * @param elementURI namespace uri of the element to index
	 * @param elementName name of the element to index
	 * @param attributeURI the namespace uri of the attribute to index
	 * @param attributeName the name of the attribute to index
	 * @param options the index options
	 * @return the new index
	 */
	public MinetraIndexIf addValueIndex( String name, String elementURI, String elementName, String attributeURI, String attributeName, int options);

	/**
	 * Create a full text index on either the contents of an element or on an
	 * attribute of a certain element.
	 * It is possible to either use the attribute value of one of the attributes
	 * of the element in the index, or use the element value in the
	 * index. In the former case, parameters <code>attributeURI</code>
	 * and <code>attributeName</code> name the attribute, in the
	 * latter these parameters must be <code>null</code>.
	 * 
	 * @param name the name of the new index
	 * @param elementURI namespace uri of the element to index
	 * @param elementName name of the element to index
	 * @param attributeURI the namespace uri of the attribute to index
	 * @param attributeName the name of the attribute to index
	 * @param analyzerName the name of the class that implements a
	 *        way to index the text
	 * @param options the index options
	 * @return the new index
	 */
	public MinetraIndexIf addFullTextIndex( String name, String elementURI, String elementName, String attributeURI, String attributeName, String analyzerName, int options );

	/** 
	 * Creates an element name index in the collection.
	 *  
	 * @param name the name of the index
	 * @return the new index
	 */
	public MinetraIndexIf addElementNameIndex( String name );

	/** 
	 * Creates an element name index in the collection.
	 *  
	 * @param name the name of the index
	 * @param options the index options
	 * @return the new index
	 */
	public MinetraIndexIf addElementNameIndex( String name, int options );

	/** 
	 * Creates an element name index in the collection on the selected elements.
	 *  
	 * @param name the name of the index
	 * @param selectedElementNames names of the selected elements
	 * @return the new index
	 */
	public MinetraIndexIf addElementNameIndex( String name, String[] selectedElementNames );

	/** 
	 * Creates an element name index in the collection on the selected elements.
	 *  
	 * @param name the name of the index
	 * @param selectedElements the names of the selected elements
	 * @param options the index options
	 * @return the new index
	 */
	public MinetraIndexIf addElementNameIndex( String name, String[] selectedElements, int options );

	/**
	 * Creates a library name index in the collection.
	 * 
	 * @param name the name of the index
	 * @return the new index
	 */
	public MinetraIndexIf addLibraryNameIndex( String name );

	/**
	 * Creates a library name index in the collection.
	 * 
	 * @param name the name of the index
	 * @param options the index options
	 * @return the new index
	 */
	public MinetraIndexIf addLibraryNameIndex( String name, int options );

	/**
	 * Creates a library id index in the collection.
	 * 
	 * @param name the name of the index
	 * @return the new index
	 */
	public MinetraIndexIf addLibraryIdIndex( String name );

	/**
	 * Creates a library id index in the collection.
	 * 
	 * @param name the name of the index
	 * @param options the index options
	 * @return the new index
	 */
	public MinetraIndexIf addLibraryIdIndex( String name, int options );

	/**
	 * Creates a metadata value index on the given metadata key.
	 * 
	 * @param name
	 *            name for the index
	 * @param metadataKeyName
	 *            The name of the metadata key.
	 * @param options the index options
	 * @return the new index
	 */
	public MinetraIndexIf addMetadataValueIndex( String name, String metadataKeyName, int options );

	/**
	 * Creates a full text metadata index on the given metadata key.
	 *
	 * @param name name for the index
	 * @param metadataKeyName the name of the metadata key
	 * @param analyzerName the analyzer to use
	 * @param fulltextindexoptions the full text index options
	 *
	 * @return the new index
	 */
	public MinetraIndexIf addMetadataFullTextIndex( String name, String metadataKeyName, String analyzerName, int fulltextindexoptions );

	/**
	 * Creates a path index for a certain path.
	 * 
	 * @param name the name of the index
	 * @param path the path of the data in this index
	 * @param options the index options
	 * @return the new index
	 */
	public MinetraIndexIf addPathValueIndex( String name, String path, int options );

	/**
	 * Removes an existing index from a collection.
	 * 
	 * @param index the index to remove
	 */
	public void removeIndex( MinetraIndexIf index );
	
	/**
	 * Return the number of indexes on the collection.
	 * 
	 * @return the number of indexes
	 */
	public int size();


}
