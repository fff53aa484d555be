package xDB_9_0_1;

import com.minetra.plugin.interfaces.CompositePostingNode;

import java.util.Arrays;
import java.util.List;

/**
 * Walks a posting tree whose leaves each carry the values of one key component, and emits the
 * cross product of those values as index keys. The fields hold state for the current addToIndex
 * call.
 */
public final class PostingTreeTraverser
{
    private static enum DirectionOfInspection
    {
        CHILD,
        SIBLING
    }

    private boolean found;
    private boolean addMode;
    private long nodeId;

    /**
     * Adds elements of the tree to an index, using provided index modifier object
     * @param modifier - index to modify
     * @param tree - top-level element of the tree being inserted into the index
     * @param id - internal id associated with keys being added to the index
     * @return true, when keys were emitted to the index
     */
    public boolean addToIndex(IndexIf modifier, PostingNode tree, long id, boolean unique, int textlength, boolean add)
    {
        // A null tree or one with no components emits nothing and returns false.
        if ( (tree == null) || (tree.getComponentCount() == 0) )
            return false;
        this.found = false;
        this.addMode = add;
        this.nodeId = id;
        // One slot per component. Leaves overwrite their slot, so a key uses the values most
        // recently seen for each component during the walk.
        List<?>[] arrayList = new List[tree.getComponentCount()];
        this.visitNodes(modifier, tree, arrayList, unique, 0, textlength, add, DirectionOfInspection.CHILD);
        return found;
    }
    
    // fills-in arrayList and emits keys
    private void visitNodes(
        IndexIf modifier,
        PostingNode node,
        List<?>[] arrayList,
        boolean unique,
        int currentPosition,
        int textlength,
        boolean add,
        DirectionOfInspection direction)
    {
        while ( node != null ) {
            if ( node.isLeaf() ) {
                arrayList[node.getComponentIndex()] = node.getValues();
                // Keys are emitted only at the leaf of the last component. Earlier slots must
                // already have been filled by leaves visited before it.
                if ( node.getComponentIndex() + 1 == arrayList.length ) // we are at the last component
                    emitKeys(modifier, arrayList, new Object[arrayList.length], unique, 0, node.getFtIndex(), textlength);
                return;
            } else {
                List<CompositePostingNode> children = node.getChildren();
                if (children != null) { // process children
                    for ( int childPos = currentPosition; childPos < children.size(); ++childPos ) {
                        PostingNode child = (PostingNode)children.get(childPos);
                        visitNodes(modifier, child, arrayList, unique, 0, textlength, add, DirectionOfInspection.CHILD);
                    }
                }
                // Climbs to the parent and continues with the children after this one, starting at
                // childNumber + 1.
                if ( node.getNextSibling() != null ) { // process siblings
                    visitNodes(
                        modifier,
                        (PostingNode)node.getParent(),
                        arrayList,
                        unique,
                        node.getChildNumber()+1,
                        textlength,
                        add,
                        DirectionOfInspection.SIBLING);
                } else if ( direction == DirectionOfInspection.SIBLING ) {
                    // In sibling direction, reaching the end of a child list keeps climbing
                    // upward.
                    visitNodes(
                        modifier,
                        (PostingNode)node.getParent(),
                        arrayList,
                        unique,
                        node.getChildNumber()+1,
                        textlength,
                        add,
                        direction);
                }
            }
            node = (PostingNode)node.getNextSibling();
        }
    }
    
    // there's a component to inspect on provided position; key holds temporary versions of all single keys.
    // this method, when reaches the last component, actually emits a key
    private void emitKeys(
        IndexIf modifier,
        List<?>[] arrayList,
        Object[] key,
        boolean unique,
        int keyComponentIndex,
        int ftiIndex,
        int textLength
    )
    {
        int keySize = arrayList.length;
        // Recursion builds the cross product; for example, lists [a,b] and [x,y,z] give six keys.
        // An empty list at any position emits nothing for that branch.
        for ( Object sk : arrayList[keyComponentIndex] ) {
            key[keyComponentIndex] = sk;
            if ( keyComponentIndex == keySize - 1 ) { // last component, emit key
                int position = 0;       // This position is for term
                if ( keySize == 1 ) { // there are no following components, key's composed of a single value
                    Object singlekey = sk;
                    if ( ftiIndex != -1 ) // full-text component: split into token and position
                    {
                        // With a single component, the only possible full-text position is 0.
                        assert ftiIndex==0 ; // if the index has to split
                        // the first value, then for single values it must
                        // be split at position 0, as that's the only
                        // position that is available
                        PositionedTerm term = (PositionedTerm)sk;
                        position = term.getPosition();
                        singlekey = term.getToken();
                    }
                    // In add mode the unique flag is passed; otherwise the four-argument addEntry
                    // is used.
                    if ( this.addMode ) {
                        modifier.insertEntry(singlekey, this.nodeId, textLength, position, unique);
                    } else {
                        modifier.removeEntry(singlekey, this.nodeId, textLength, position);
                    }
                    this.found = true;
                } else { // composite key, need to build full value
                    // The key array is reused across iterations and recursion, so it is cloned
                    // before being wrapped as a list.
                    List<Object> actualKey = Arrays.asList(key.clone());
                    if (ftiIndex != -1) // full-text component: split into token and position
                    {
                        PositionedTerm term = (PositionedTerm)key[ftiIndex];
                        position = term.getPosition();
                        actualKey.set(ftiIndex, term.getToken());
                    }
                    if ( this.addMode ) {
                        modifier.insertEntry(actualKey, this.nodeId, textLength, position, unique);
                    } else {
                        modifier.removeEntry(actualKey, this.nodeId, textLength, position);
                    }
                    this.found = true;
                }
            } else // not last, go further
                this.emitKeys(modifier, arrayList, key, unique, keyComponentIndex + 1, ftiIndex, textLength);
        }
    }
}
