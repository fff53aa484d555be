package com.minetra.dom.interfaces;

import org.w3c.dom.DocumentType;

/**
 * Doctype node with Minetra node features and identifiers that can be changed per doctype.
 */
public interface MinetraDocumentTypeIf extends DocumentType, MinetraNodeIf
{
	/**
	 * Set the public identifier of this doctype.
	 * <p> This method is different from setting the public id of
	 * a catalog through {@link MinetraLibraryIf#getCatalog}
	 * as this method associates a public id only with this doctype, while
	 * modifying the library catalog affects all doctypes referencing the
	 * (catalog's) public id.</p>
	 */
	public void setPublicId(String newPublicId);

	/**
	 * Set the system identifier of this doctype.
	 * <p> This method is different from setting the system id of a catalog
	 * through {@link MinetraLibraryIf#getCatalog}.
	 * This method associates a system id only with this doctype, while
	 * modifying the library catalog affects all doctypes referencing the
	 * (catalog's) system id.</p>
	 */
	public void setSystemId(String newSystemId);

	/**
	 * Entities and notations come back as Minetra named node maps, so their items are MinetraNodeIf.
	 */
	public MinetraNamedNodeMapIf getEntities();
	public MinetraNamedNodeMapIf getNotations();
}
