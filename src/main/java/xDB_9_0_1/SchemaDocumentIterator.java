package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class SchemaDocumentIterator extends IterableIteratorBase<StoredDocument>
{
    /** root library */
    public Library library;
    /** schema ids whose documents are iterated */
    public List<String> schemaIds;
    /** the schema */
    public SchemaDocument schemaDocument;
    /** ... and its id */
    public String schemaId;
    /** iterate over documents */
    public TreeWalker treeWalker;
    /** current item, null means unavailable */
    public StoredDocument current;
    /** using doctype (schema) */
    public boolean usesDoctype;
    /** schema documents already examined by the current referencesSchema() search */
    private final Set<SchemaDocument> visitedSchemas = new HashSet<SchemaDocument>();

    /**
     * Implementation note: use the preorder traversal of the library tree in
     * the database to find documents who import the XSD 'doc' and it's
     * includes.
     */
    public IterableIterator<? extends MinetraDocumentIf> iterate( SchemaDocument schemaDocument )
    {
        // Must run first: collectSchemaIds() and both filters read schemaDocument, schemaId and
        // library.
        reset(schemaDocument);

        collectSchemaIds();

        treeWalker = library.createTreeWalker(library,
                                              NodeFilter.SHOW_ALL,
                                              new DomASDocumentFilter(),
                                              false);
        return this;
    }

    public boolean hasNext()
    {
        // This walks ahead and caches the match in current; a following next() returns that same
        // document.
        StoredDocument doc = advance();
        return doc != null;
    }

    public StoredDocument next()
    {
        StoredDocument doc = advance();
        // Clearing current marks the document as consumed, so the next advance() continues the
        // walk instead of returning it again.
        current = null;
        if (doc == null)
        {
            throw new NoSuchElementException();
        }
        return doc;
    }

    /**
     * Returns the next document that uses one of the indexed schema ids,
     * or null if there are no more documents.
     */
    private StoredDocument advance()
    {
        // if still unresolved
        if (current != null)
        {
            // A document found by an earlier hasNext() is kept in current until next() consumes
            // it, so repeated hasNext() calls never skip a document.
            return current;
        }
        // Ends with current set to null, so later calls resume the walk, which returns null again
        // once exhausted.
        while ((current = (StoredDocument) treeWalker.nextNode()) != null)
        {
            String id = null;
            if (usesDoctype)
            {
                if (current.getDoctype() != null)
                {
                    // In doctype mode, the schema id is the doctype's public id; a document
                    // without a doctype never matches.
                    id = current.getDoctype().getPublicId();
                    if (containsSchemaId(id))
                    {
                        return current;
                    }
                }
            }
            else
            {
                Collection<String> ids = current.getSchemaIds();
                for (Iterator<String> i = ids.iterator(); i.hasNext(); )
                {
                    if (containsSchemaId(i.next()))
                    {
                        return current;
                    }
                }
            }
        }
        return null;
    }

    private void collectSchemaIds()
    {
        if (schemaIds == null)
        {
            schemaIds = new ArrayList<String>();
        }
        // The schema's own id always comes first; reset() empties the list, so ids from an earlier
        // iterate() call are not carried over.
        schemaIds.add(schemaDocument.getSchemaId());
        // find indirect dependencies too
        if (!schemaDocument.usesDoctype())
        {
            // Only non-doctype schemas are followed through import, include and redefine into
            // other schemas.
            TreeWalker walker = library.createTreeWalker(library,
                                                         NodeFilter.SHOW_ALL,
                                                         new DomASLibraryFilter(),
                                                         false);
            // look in the root catalog
            collectFromCatalog(library.getCatalog());
            // look in other catalogs
            MinetraLibraryIf childLib = null;
            while ((childLib = (MinetraLibraryIf) walker.nextNode()) != null)
            {
                collectFromCatalog((Catalog) childLib.getCatalog());
            }
        }
    }

    /**
     * Determines whether the given schema document references our document,
     * either in descendants or in direct dependencies. Note: links through
     * other catalogs are not found.
     *
     * @param schemaDoc
     */
    private boolean referencesSchema( SchemaDocument schemaDoc )
    {
        if (!visitedSchemas.add(schemaDoc))
        {
            return false;
        }
        Element docElem = schemaDoc.getDocumentElement();
        Node child = docElem.getFirstChild();
        String id = null;
        while (child != null)
        {
            if (child instanceof Element &&
                "http://www.w3.org/2001/XMLSchema".equals(child.getNamespaceURI()))
            {
                Element xsdElement = (Element) child;
                String localName = xsdElement.getLocalName();
                if ("import".equals(localName))
                {
                    id = SchemaLocations.getFileName(xsdElement.getAttributeNS(null, "schemaLocation"));
                }
                else if ("include".equals(localName) ||
                    "redefine".equals(localName))
                {
                    id = SchemaLocations.getFileName(xsdElement.getAttributeNS(null, "schemaLocation"));
                }
                if (schemaId.equals(id))
                {
                    return true;
                }
                // Follows a reference within the referring schema's own catalog, recursively, to
                // find indirect users.
                SchemaDocument doc = schemaDoc.getOwnerLibrary().getSchemaDocument(id, true);
                if (doc != null && referencesSchema(doc))
                {
                    // we found an indirect
                    return true;
                }
            }
            child = child.getNextSibling();
        }
        return false;
    }

    private void collectFromCatalog( Catalog catalog )
    {
        for (SchemaDocument schemaDoc = (SchemaDocument) catalog.getFirstChild(); schemaDoc != null; schemaDoc = schemaDoc.getNextEntry())
        {
            visitedSchemas.clear();
            if (!schemaDoc.usesDoctype() && referencesSchema(schemaDoc))
            {
                String newId = schemaDoc.getSchemaId();
                // Keeps each id once, even when several catalogs lead to the same schema.
                if (!schemaIds.contains(newId))
                {
                    schemaIds.add(newId);
                }
            }
        }
    }

    /**
     * Returns whether the given public document doctype (which holds the
     * schema id) matches one of the indexed schemas.
     */
    private boolean containsSchemaId( String id )
    {
        // A missing id, such as an absent public id, never matches.
        if (id == null)
        {
            return false;
        }
        for (Iterator<String> i = schemaIds.iterator(); i.hasNext(); )
        {
            if (id.equals(i.next()))
            {
                return true;
            }
        }
        return false;
    }

    private void reset( SchemaDocument document )
    {
        if (schemaIds != null)
        {
            schemaIds.clear();
        }
        schemaDocument = document;
        // The schema's owner is its catalog, so library is the library owning that catalog; both
        // walks start there.
        library = document.getOwnerLibrary().getOwnerLibrary();
        schemaId = document.getSchemaId();
        usesDoctype = document.usesDoctype();
    }

    /**
     * Filter that finds all libraries that do not shadow the catalog
     * containing our XSD document.
     */
    private class DomASLibraryFilter implements NodeFilter
    {
        public short acceptNode( Node n )
        {
            if (n instanceof Library)
            {
                Library lib = (Library) n;
                if (!lib.hasLocalCatalog())
                {
                    // SKIP hides this library but still walks its children, which may have their
                    // own catalog.
                    return FILTER_SKIP;
                }
                else if (library.equals(lib) || lib.getCatalog().getSchemaDocument(schemaId, false) == null)
                {
                    // can use this one, no shadowing occurred
                    return FILTER_ACCEPT;
                }
            }
            // REJECT prunes the whole subtree, so libraries whose catalog defines the same schema
            // id hide everything below them.
            return FILTER_REJECT;
        }
    }

    /**
     * Overrides {@link DomASLibraryFilter}, but additionally accepts only
     * documents (below libraries).
     */
    private class DomASDocumentFilter extends DomASLibraryFilter
    {
        @Override
        public short acceptNode( Node n )
        {
            if (n instanceof StoredDocument)
            {
                // Only documents are returned; libraries just decide which subtrees are walked.
                return FILTER_ACCEPT;
            }
            else if (n instanceof Library &&
                super.acceptNode(n) != FILTER_REJECT)
            {
                // a library that is not rejected; descend into its children
                return FILTER_SKIP;
            }
            return FILTER_REJECT;
        }
    }
}
