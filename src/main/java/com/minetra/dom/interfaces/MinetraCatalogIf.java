package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.w3c.dom.ls.DOMImplementationLS;

/**
 * Catalog that maps public, system and schema ids to grammar models (ASModel). It is also a DOM LS
 * implementation.
 */
public interface MinetraCatalogIf extends DOMImplementationLS, MinetraObjectIf
{
	/**
	 * Three kinds of id are registered here. idExists, getIds and getASModelById replace the
	 * deprecated methods that only handle public ids.
	 */
	public void setPublicId(String id, ASModel schema);
	public void setSystemId(String id, ASModel schema);
	public void setSchemaId(String id, ASModel schema);

	/** @deprecated */
	public boolean publicIdExists(String publicId);
	/** @deprecated */
	public boolean publicIdExists(String publicId, boolean inherited);
	public boolean idExists(String id, boolean inherited);
	/** @deprecated */
	public IterableIterator<String> getPublicIds(boolean inherited);
	/** @deprecated */
	public IterableIterator<String> getPublicIds();
	public IterableIterator<String> getIds(String type, boolean inherited);
	public IterableIterator<String> getIds(boolean inherited);

	/** @deprecated */
	public IterableIterator<ASModel> getASModels();
	public IterableIterator<ASModel> getASModels(boolean inherited);

	/** @deprecated */
	public ASModel getASModelByPublicId(String publicId);
	/** @deprecated */
	public ASModel getASModelByPublicId(String publicId, boolean useParentCatalog);
	public ASModel getASModelById(String id, boolean inherited);

	public void addASModel(ASModel schema);
	public void removeASModel(ASModel schema);
	public void setDefaultASModel(ASModel schema);
	public ASModel getDefaultASModel();
	/**
	 * Looks up by the numeric catalog id, which is separate from the string ids set above.
	 */
	public ASModel getASModelByCatalogId(long catalogId);

	/**
	 * Builder and writer for grammar models. They read and write the ASModels held by this
	 * catalog.
	 */
	public ASDOMBuilder createASDOMBuilder();
	public DOMASWriter createDOMASWriter();
	public MinetraGrammarPoolIf getGrammarPool();

	/**
	 * Get the documents that use <code>model</code> as their grammar.
	 * The library that directly references this
	 * catalog will be searched. At the moment, it is not
	 * possible to search a library and its ancestors for documents
	 * with a given grammar.
	 */
	public IterableIterator< ? extends MinetraDocumentIf> getDocumentsUsingASModel(ASModel model);
}
