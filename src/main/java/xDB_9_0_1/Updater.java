package xDB_9_0_1;

/**
 * Visitor that an element index hands to IndexUpdater to follow a change in a document. The walk
 * reports each document, element and attribute it passes, together with the direction of the
 * element relative to the changed node; the subclasses turn these reports into key insertions or
 * removals. Every callback does nothing by default.
 */
public abstract class Updater
{
    /**
     * Where a visited element lies relative to the modified node: on the path above it, inside
     * the modified subtree, or in a branch beside it that the change does not touch.
     */
    public enum DirectionOfModification
    {
        ANCESTOR,
        DESCENDANT,
        SIDEBRANCH
    }

    /**
     * True when keys are inserted, false when they are removed.
     */
    protected final boolean adding;

    public Updater(final boolean add)
    {
        this.adding = add;
    }

    /**
     * Called before the elements of a document are reported.
     */
    public void startDocument(final StoredDocument document)
    {
    }

    public void endDocument()
    {
    }

    /**
     * Reports an element with the name codes of its namespace URI and local name.
     */
    public void startElement(final ElementNode element, final int uriCode, final int localNameCode,
                             final DirectionOfModification direction, final boolean isLibraryChildUpdate)
    {
    }

    /**
     * Closes the element reported last by startElement.
     */
    public void endElement()
    {
    }

    /**
     * Reports an attribute of an element, with the name codes of both.
     */
    public void attribute(final ElementNode element, final int elementUriCode, final int elementLocalNameCode,
                          final StoredAttribute attribute, final int attributeUriCode, final int attributeLocalNameCode,
                          final DirectionOfModification direction)
    {
    }

    /**
     * Reports an ancestor of the modified node; isParent is true for the direct parent.
     */
    public void parentElement(final ElementNode element, final int uriCode, final int localNameCode,
                              final boolean isParent)
    {
    }

    /**
     * How far above the modified node this updater must look: 0 not at all, 1 at the parent, more
     * along the whole ancestor chain. The argument tells whether the modified node is an
     * attribute.
     */
    public int checkAncestors(final boolean attribute)
    {
        return 0;
    }

    /**
     * Whether the attributes of an element passed to startElement are to be reported.
     */
    public boolean needsAttributes()
    {
        return true;
    }

    /**
     * Whether the children of an element passed to startElement are to be walked.
     */
    public boolean needsDescendants()
    {
        return true;
    }

    /**
     * Whether the attributes of an ancestor passed to parentElement are to be reported.
     */
    public boolean needsParentAttributes()
    {
        return false;
    }

    /**
     * Whether the children of an ancestor passed to parentElement are to be walked.
     */
    public boolean needsParentDescendants()
    {
        return false;
    }

    /**
     * True for an updater that only ever adds entries.
     */
    public boolean isAppendOnly()
    {
        return false;
    }
}
