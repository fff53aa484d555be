package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraDOMImplementationIf;

import org.w3c.dom.DocumentType;

/**
 * A DOM implementation of the engine: it creates the documents that parsers fill and names the
 * catalog in which schemas and DTDs are looked up.
 */
public interface MinetraDomImplementation extends MinetraDOMImplementationIf {

    /**
     * Creates a document, optionally with a doctype and a document element.
     */
    public StoredDocument createDocument(String namespaceURI, String qualifiedName, DocumentType doctype);

    /**
     * Returns the catalog used to resolve the schemas of parsed documents.
     */
    public Catalog getCatalog();
}
