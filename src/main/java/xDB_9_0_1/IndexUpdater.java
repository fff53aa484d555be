/*
 * Propagates a node insertion or removal, or a metadata entry change, into the indexes attached to
 * the affected library child and to each library above it. Each public entry first walks the
 * parent-library chain and collects Updater, ChangeOperation and ValueVisitor objects from the
 * index lists. It then drives them over the stored tree: metadata operations run on library nodes,
 * library visitors run on direct children, and element updaters follow a startDocument,
 * startElement/attribute/endElement, endDocument sequence. Each visited element is tagged
 * ANCESTOR, DESCENDANT or SIDEBRANCH relative to the changed node. The add flag is handed
 * unchanged to each index's factory method.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class IndexUpdater {
    private IndexUpdater() {
    }


    /**
     * Collects updaters for top from the index lists of libraryChild and then of each parent
     * library in turn, so indexes defined higher up also see the change. Lookup indexes always
     * yield an element updater. Metadata visitors and direct library-key updates are gathered only
     * when top is itself a LibraryNode. libraryChild must be non-null because the do-while reads
     * its index list before testing anything. The collected work is applied by applyModifiers once
     * the whole chain has been walked.
     */
    public static void applyIndexes(AbstractNode libraryChild, StoredNode top, boolean add) {
        ArrayList<Updater> elementIndexes = new ArrayList<Updater>();
        boolean isLibraryChild = top instanceof LibraryNode;

        // Stays null unless top is a library node; every later use is guarded by isLibraryChild,
        // so the null is never dereferenced.
        ArrayList<ChangeOperation> metadataIndexes = isLibraryChild ? new ArrayList<ChangeOperation>() : null;

        AbstractNode lc = libraryChild;
        do {
            IndexList indexList = lc.getIndexList();

            if (indexList != null) {
                Iterator<PersistentIndex> itr = indexList.iterator();
                while (itr.hasNext()) {
                    PersistentIndex index = itr.next();

                    if (index instanceof AbstractNodeLookup) {
                        elementIndexes.add(((AbstractNodeLookup)index).createUpdater(top, add));

                        // A lookup index is handled only as an element index; the metadata and
                        // library-key checks below are skipped for it.
                        continue;
                    }
                    if (isLibraryChild && index instanceof MetadataIndex) {
                        metadataIndexes.add(((MetadataIndex)index).createEntryVisitor(add));
                    }
                    // A library index covers the direct children of its library only.
                    if (isLibraryChild && lc == libraryChild && index instanceof IndexBase) {
                        IndexBase libraryIndex = (IndexBase)index;
                        String key = libraryIndex.nodeKey((LibraryNode)top);
                        // A null key means nothing is written to this index for top.
                        if (key != null) {
                            libraryIndex.updateKey(PostingKeyNode.of(key), AbstractNodeLookup.nodeIdOf(top), add);
                        }
                    }
                }
            }

            // Climbs to the enclosing library; the loop ends after the outermost library, whose
            // parent is null.
            lc = lc.getParentLibrary();
        } while (lc != null);

        applyModifiers(libraryChild, top, elementIndexes, metadataIndexes, isLibraryChild);
    }


    /**
     * A library node top is handled whole by applyToTop. Otherwise libraryChild is cast to
     * StoredDocument, so top must lie inside a document.
     */
    private static void applyModifiers(AbstractNode libraryChild, StoredNode top, ArrayList<Updater> elementIndexes, ArrayList<ChangeOperation> metadataIndexes,
                                       boolean isLibraryChild) {
        int numElementIndexes = elementIndexes.size();

        // An empty list becomes null, so later code tests elementMods != null instead of checking
        // a length.
        Updater[] elementMods = (numElementIndexes == 0) ? null : elementIndexes.<Updater>toArray(new Updater[numElementIndexes]);

        if (isLibraryChild) {
            // metadataIndexes is non-null here because applyIndexes creates it whenever top is a
            // library node.
            ChangeOperation[] metadataMods = metadataIndexes.<ChangeOperation>toArray(new ChangeOperation[metadataIndexes.size()]);

            // applyToTop is skipped when there is nothing to run. libraryIndexes is passed as
            // null, so no child-library visitors run on this path.
            if (elementMods != null || metadataMods.length != 0) {
                applyToTop(top, elementMods, metadataMods, null);
            }
        } else {
            // For a node inside a document, element updaters are bracketed by startDocument and
            // endDocument on the owning document, even when the walk itself is skipped.
            if (elementMods != null) {
                for (Updater mod : elementMods) {
                    mod.startDocument((StoredDocument)libraryChild);
                }
                // needsAncestorUpdate may already have walked every descendant of an ancestor of
                // top. For an element top, that walk includes top's subtree, so top is walked on
                // its own only when it reports false; otherwise the subtree would be reported
                // twice.
                if (!needsAncestorUpdate(top, elementMods)) {
                    applyElementModifiers(top, elementMods, false);
                }

                for (Updater mod : elementMods) {
                    mod.endDocument();
                }
            }
        }
    }


    /**
     * Applies one metadata entry change to the indexes of libraryChild and of every parent
     * library. Metadata indexes are updated immediately through visitEntry while the chain is
     * walked. Element updaters are built only when libraryChild is a document, and they run
     * afterwards over the whole document tree. createMetadataUpdater may return null, and such an
     * index gets no updater.
     */
    public static void applyEntryIndexes(AbstractNode libraryChild, MetadataEntry entry, boolean add) {
        boolean hasElements = libraryChild instanceof StoredDocument;

        ArrayList<Updater> elementIndexes = hasElements ? new ArrayList<Updater>() : null;

        AbstractNode lc = libraryChild;
        do {
            IndexList indexList = lc.getIndexList();

            if (indexList != null) {
                Iterator<PersistentIndex> itr = indexList.iterator();
                while (itr.hasNext()) {
                    PersistentIndex index = itr.next();

                    // When libraryChild is not a document, a lookup index is not skipped here and
                    // still reaches the MetadataIndex test below.
                    if (hasElements && index instanceof AbstractNodeLookup) {
                        Updater updateModifier = ((AbstractNodeLookup)index).createMetadataUpdater(libraryChild, add, entry);
                        if (updateModifier != null) {
                            elementIndexes.add(updateModifier);
                        }

                        continue;
                    }
                    if (index instanceof MetadataIndex) {
                        ((MetadataIndex)index).visitEntry(entry, add);
                    }
                }
            }

            lc = lc.getParentLibrary();
        } while (lc != null);

        if (hasElements) {
            int numElementIndexes = elementIndexes.size();
            if (numElementIndexes != 0) {
                Updater[] elementMods = elementIndexes.<Updater>toArray(new Updater[numElementIndexes]);
                StoredDocument doc = (StoredDocument)libraryChild;
                for (Updater mod : elementIndexes) {
                    mod.startDocument(doc);
                }

                ElementNode docelem = doc.getDocumentElement();
                if (docelem != null) {
                    // The document element tree is walked as a side branch with no changed node.
                    // directionFor therefore returns SIDEBRANCH for every element and never reads
                    // the null diff.
                    walkTree(docelem, null, elementMods, true, false);
                }

                for (Updater mod : elementMods) {
                    mod.endDocument();
                }
            }
        }
    }


    /**
     * Converts each list to an array and applies them from libraryChild downward. An empty list
     * becomes null, so applyToTop skips that kind of work. A non-empty metadata list requires
     * libraryChild to be a LibraryNode, since applyToTop casts it.
     */
    public static void applyModifierLists(AbstractNode libraryChild, List<Updater> elementIndexes, List<ChangeOperation> metadataIndexes, List<ValueVisitor> libraryIndexes) {
        applyToTop(libraryChild, (elementIndexes.size() == 0) ? null : elementIndexes.<Updater>toArray(new Updater[elementIndexes
                .size()]), (metadataIndexes.size() == 0) ? null : metadataIndexes
                .<ChangeOperation>toArray(new ChangeOperation[metadataIndexes.size()]), (libraryIndexes.size() == 0) ? null : libraryIndexes
                .<ValueVisitor>toArray(new ValueVisitor[libraryIndexes.size()]));
    }


    /**
     * Runs the collected work on top and, for a type-201 node, recursively on each child. Metadata
     * operations run first on top itself, and the node type then decides the rest. A document
     * (type 9) runs its element updaters over its document element. Type 203 gets nothing more,
     * and type 201 passes each child to the library visitors and recurses into it. Any other type
     * raises an error. Example: a type-201 node with two document children visits both with each
     * ValueVisitor, then applies the metadata operations and the element walk to each document.
     */
    private static void applyToTop(StoredNode top, Updater[] elementIndexes, ChangeOperation[] metadataIndexes, ValueVisitor[] libraryIndexes) {
        if (metadataIndexes != null) {
            // Any top that reaches here with metadata operations must be a LibraryNode; otherwise
            // the cast fails.
            LibraryNode libraryChild = (LibraryNode)top;
            for (ChangeOperation mod : metadataIndexes) {
                mod.apply(libraryChild);
            }
        }

        StoredNode child;
        switch (top.getNodeType()) {

            case 9:
                StoredDocument doc = (StoredDocument)top;
                if (elementIndexes != null) {
                    for (Updater mod : elementIndexes) {
                        mod.startDocument(doc);
                    }
                    ElementNode docelem = doc.getDocumentElement();
                    if (docelem != null) {
                        // isLibraryChild is true here, and walkTree passes it on to every
                        // startElement call.
                        applyElementModifiers(docelem, elementIndexes, true);
                    }
                    for (Updater mod : elementIndexes) {
                        mod.endDocument();
                    }
                }
                break;

            case 203:
                break;

            case 201:
                child = top.firstChild();

                while (child != null) {

                    if (libraryIndexes != null) {
                        LibraryNode libraryChild = (LibraryNode)child;
                        for (ValueVisitor mod : libraryIndexes) {
                            mod.visit(libraryChild);
                        }
                    }

                    if (elementIndexes != null || metadataIndexes != null) {
                        // libraryIndexes is passed as null, so library visitors reach only the
                        // direct children of the original top. Metadata and element work continue
                        // down every type-201 level.
                        applyToTop(child, elementIndexes, metadataIndexes, null);
                    }
                    child = child.nextSibling();
                }
                break;
            default:
                throw new MinetraException(2, "Unknown library child type " + top.getNodeType());
        }
    }


    /**
     * Reports top to the element updaters according to its type. An attribute (type 2) is sent
     * once to every updater together with its owner element, tagged ANCESTOR. An element (type 1)
     * has its whole subtree walked with top as the changed node. Other types are ignored.
     */
    private static void applyElementModifiers(StoredNode top, Updater[] elementIndexes, boolean isLibraryChild) {
        int attruricode, attrlocalcode, elemuricode, elemlocalcode;
        switch (top.getNodeType()) {
            case 2:
                StoredAttribute attr = (StoredAttribute)top;
                attruricode = attr.getUriCode();
                attrlocalcode = attr.getLocalNameCode();
                ElementNode elem = attr.getOwnerElement();
                elemuricode = elem.getUriCode();
                elemlocalcode = elem.getLocalNameCode();
                for (Updater mod : elementIndexes) {
                    mod.attribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, Updater.DirectionOfModification.ANCESTOR);
                }
                break;
            case 1:
                // Passing top as both start and diff makes walkTree tag top DESCENDANT when it has
                // a parent, and everything below it inherits DESCENDANT.
                walkTree(top, top, elementIndexes, false, isLibraryChild);
                break;
            default:
                break;
        }
    }


    /**
     * Asks every updater through checkAncestors how far above the change it needs to look, and
     * keeps the largest answer. 0 means no ancestor work. 1 visits only the direct parent or an
     * attribute's owner element. A larger value goes through checkParents, which climbs to the
     * outermost ancestor below the document. Returns true only when one of those visits walked an
     * ancestor's descendants, which tells the caller to skip its own walk.
     */
    private static boolean needsAncestorUpdate(StoredNode top, Updater[] elementIndexes) {
        boolean attribute = (top.getNodeType() == 2);
        int max = 0;
        for (Updater mod : elementIndexes) {
            int check = mod.checkAncestors(attribute);
            if (check > max) {
                max = check;
            }
        }

        if (max > 0) {
            // An attribute's ancestors start at its owner element, so that element is used in
            // place of parent().
            StoredNode parent = attribute ? ((StoredAttribute)top).getOwnerElement() : top.parent();
            if (parent != null) {
                if (max == 1) {
                    return visitNode(parent, top, top, elementIndexes, true, false);
                }

                boolean checkDescendants = checkParents(parent, top, top, elementIndexes, true);
                if (checkDescendants) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Recurses upward first and visits on the way back down, so ancestors are reported outermost
     * first. The climb stops below a document node (type 9) or at a node with no parent. isParent
     * is true only for the first call from needsAncestorUpdate. Example: for top under A under B
     * under a document, checkParents(A) recurses into checkParents(B). B's parent is the document,
     * so B is visited first with isParent false, and then A with isParent true.
     */
    private static boolean checkParents(StoredNode node, StoredNode child, StoredNode diff, Updater[] elementIndexes, boolean isParent) {
        StoredNode parent = node.parent();
        boolean checkParentDescendants = false;
        if (parent != null && parent.getNodeType() != 9) {
            checkParentDescendants = checkParents(parent, node, diff, elementIndexes, false);
        }

        // Once an outer ancestor has walked its descendants, the inner ancestor already lies
        // inside that walk, so it is not visited again.
        if (checkParentDescendants) {
            return true;
        }

        return visitNode(node, child, diff, elementIndexes, isParent, checkParentDescendants);
    }


    /**
     * Reports one ancestor of the change to every updater through parentElement. If any updater
     * asks, it also reports the ancestor's attributes and then walks its whole child subtrees. For
     * a non-element node, descent depends only on checkParentDescendants. Returns true only when
     * descendants were walked and the node had at least one child.
     */
    private static boolean visitNode(StoredNode node, StoredNode child, StoredNode diff, Updater[] elementIndexes, boolean isParent, boolean checkParentDescendants) {
        boolean checkDescendants;

        if (node.getNodeType() == 1) {
            ElementNode elem = (ElementNode)node;

            int elemuricode = elem.getUriCode();
            int elemlocalcode = elem.getLocalNameCode();
            boolean checkAttributes = false;
            checkDescendants = false;

            for (Updater mod : elementIndexes) {
                mod.parentElement(elem, elemuricode, elemlocalcode, isParent);

                // The flag is sticky: once any updater asks for attributes it stays true, and
                // parentElement is still called on every updater.
                if (!checkAttributes) {
                    checkAttributes = mod.needsParentAttributes();
                }
                if (!checkDescendants) {
                    checkDescendants = mod.needsParentDescendants();
                }
            }

            if (checkAttributes) {
                for (StoredAttribute attr = elem.getFirstAttribute(); attr != null; attr = attr.getSecondRef()) {

                    Updater.DirectionOfModification dm = null;
                    // Only the attribute that is itself the changed node (child) is tagged
                    // ANCESTOR; every other attribute of this element is SIDEBRANCH.
                    if (!child.equals(attr)) {
                        dm = Updater.DirectionOfModification.SIDEBRANCH;
                    } else {
                        dm = Updater.DirectionOfModification.ANCESTOR;
                    }
                    int attruricode = attr.getUriCode();
                    int attrlocalcode = attr.getLocalNameCode();

                    for (Updater mod : elementIndexes) {
                        mod.attribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, dm);
                    }
                }
            }
        } else {
            checkDescendants = checkParentDescendants;
        }

        if (checkDescendants) {
            for (StoredNode c = node.firstChild(); c != null; c = c.nextSibling()) {
                // The child on the path to the change is walked with sidebranch false, so
                // directions are worked out against diff. Its siblings are walked as side
                // branches.
                walkTree(c, diff, elementIndexes, !child.equals(c), false);
            }

            // With no children nothing was walked, so false tells the caller it must still handle
            // the changed node itself.
            if (node.firstChild() == null) {
                checkDescendants = false;
            }
        }

        return checkDescendants;
    }


    /**
     * Visits top and its subtree in document order without recursion. It calls startElement on
     * entering each element and endElement on leaving it, and reports attributes in between. An
     * element whose updaters all decline descendants is left at once, while non-element nodes are
     * always descended into. dmStack holds one direction per level of the current path; it is
     * pushed on descent and popped on ascent, so when directionFor reads it, its last entry is the
     * parent's direction. The walk stops on returning to top, so top's siblings and parent are
     * never visited.
     */
    private static void walkTree(StoredNode top, StoredNode diff, Updater[] elementIndexes, boolean sidebranch, boolean isLibraryChild) {
        StoredNode walk = top;

        Updater.DirectionOfModification dm = sidebranch ? Updater.DirectionOfModification.SIDEBRANCH : Updater.DirectionOfModification.ANCESTOR;

        List<Updater.DirectionOfModification> dmStack = new ArrayList<Updater.DirectionOfModification>();
        // Seeding ANCESTOR gives directionFor a parent entry for top itself. A side-branch walk
        // never reads the stack, so it starts empty.
        if (!sidebranch) {
            dmStack.add(Updater.DirectionOfModification.ANCESTOR);
        }
        while (true) {
            boolean checkDescendants;

            if (walk.getNodeType() == 1) {
                ElementNode elem = (ElementNode)walk;

                dm = directionFor(diff, elem, sidebranch, dmStack);

                int elemuricode = elem.getUriCode();
                int elemlocalcode = elem.getLocalNameCode();
                boolean checkAttributes = false;
                checkDescendants = false;

                for (Updater mod : elementIndexes) {
                    mod.startElement(elem, elemuricode, elemlocalcode, dm, isLibraryChild);

                    if (!checkAttributes) {
                        checkAttributes = mod.needsAttributes();
                    }
                    if (!checkDescendants) {
                        checkDescendants = mod.needsDescendants();
                    }
                }

                if (checkAttributes) {
                    for (StoredAttribute attr = elem.getFirstAttribute(); attr != null; attr = attr.getSecondRef()) {
                        int attruricode = attr.getUriCode();
                        int attrlocalcode = attr.getLocalNameCode();

                        for (Updater mod : elementIndexes) {
                            mod.attribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, dm);
                        }
                    }
                }
            } else {
                checkDescendants = true;
            }


            StoredNode child;
            if (!checkDescendants || (child = walk.firstChild()) == null) {
                // Climbs back out. It ends the current element and moves to its next sibling if
                // there is one. Otherwise it moves up to the parent, drops that level's stack
                // entry and ends the parent on the next pass.
                for (; ; ) {

                    if (walk.getNodeType() == 1) {

                        for (Updater mod : elementIndexes) {
                            mod.endElement();
                        }
                    }

                    // Checked before nextSibling, so the walk never strays onto top's siblings.
                    if (walk.equals(top)) {
                        break;
                    }

                    StoredNode next = walk.nextSibling();
                    if (next != null) {
                        walk = next;

                        break;
                    }

                    walk = walk.parent();

                    dmStack.remove(dmStack.size() - 1);
                }
                // Reaching top again means its endElement has been sent and the walk is complete.
                if (walk.equals(top)) {
                    break;
                }
                continue;
            }
            walk = child;

            Updater.DirectionOfModification parentDM = dm;

            dmStack.add(parentDM);
        }
    }


    /**
     * Derives the direction of elem relative to the changed node diff. A side-branch walk always
     * yields SIDEBRANCH. Otherwise the parent's entry on dmStack decides. Under an ANCESTOR
     * parent, diff itself becomes DESCENDANT, its siblings become SIDEBRANCH and any other element
     * becomes ANCESTOR. Under any other parent direction, the child inherits it. diff may be null
     * only when sidebranch is true. Example: walkTree(top, top) seeds ANCESTOR, so top, which
     * shares diff's parent and equals diff, becomes DESCENDANT.
     */
    private static Updater.DirectionOfModification directionFor(StoredNode diff, ElementNode elem, boolean sidebranch, List<Updater.DirectionOfModification> dmStack) {
        Updater.DirectionOfModification dm = Updater.DirectionOfModification.SIDEBRANCH;
        if (sidebranch) {
            return dm;
        }
        Updater.DirectionOfModification parentDirection = dmStack.get(dmStack.size() - 1);
        if (parentDirection == Updater.DirectionOfModification.ANCESTOR) {

            if (elem.parent() != null && elem.parent().equals(diff.parent())) {
                if (elem.equals(diff)) {
                    dm = Updater.DirectionOfModification.DESCENDANT;
                } else {

                    dm = Updater.DirectionOfModification.SIDEBRANCH;
                }
            } else {

                dm = Updater.DirectionOfModification.ANCESTOR;
            }
        } else {
            dm = parentDirection;
        }

        return dm;
    }
}
