/*
 * Maps attribute values to the id of the element that carries them. createUpdater adds or removes
 * one entry per qualifying attribute as modifications arrive and ignores side-branch
 * notifications. createPageUpdater feeds a bulk build through a cache client taken from the build
 * budget. Both updaters extend Modifier and so report themselves as append-only.
 */
package xDB_9_0_1;

public class IdAttributeIndex extends AbstractNodeLookup {
    public IdAttributeIndex(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Creates the record with code 8 through newIndex, then initializes it with the owner as
     * context and a null second argument before returning it.
     */
    public static IdAttributeIndex create(AbstractNode owner, String name, int options) {
        IdAttributeIndex idx = newIndex(owner, 8, name, options);
        idx.initializeWithContext(owner, null);
        return idx;
    }

    @Override
    public String toString() {
        return "ID attribute index";
    }
    
    @Override
    public int getType() {
        return 3;
    }
    
    private static boolean hasIdType(AttributeNode attr) {
        // Only attributes whose attribute type is 1 are indexed; every other attribute is skipped by
        // both updaters.
        return attr.getAttrType() == 1;
    }
    
    @Override
    public Updater createUpdater(StoredNode top, boolean add) {
        return new Modifier(add) {

            @Override
            public void attribute(
                    ElementNode element, int elementuricode, int elementlocalcode,
                    StoredAttribute attr, int attruricode, int attrlocalcode,
                    DirectionOfModification direction)
            {
                // Side-branch notifications never touch the index; only direct modifications add
                // or remove entries.
                boolean sidebranch = direction == DirectionOfModification.SIDEBRANCH;
                
                if( !sidebranch ) {
                
                    if(!hasIdType(attr))
                        return;
                    
                    // Add the entry for the attribute being modified.
                    updateKey(PostingKeyNode.of(attr.getValue()), nodeIdOf(element), adding);
                }
            }
        };
    }

    @Override
    public Updater createPageUpdater(IndexBuildBudget cache) {
        return new Modifier(true) {
            // One cache client is created per page updater and reused for every attribute it sees.
            private CacheClient client = getKeyRange(cache);
            
            @Override
            public void attribute(
                    ElementNode element, int elementuricode, int elementlocalcode,
                    StoredAttribute attr, int attruricode, int attrlocalcode,
                    DirectionOfModification direction)
            {
                assert direction != DirectionOfModification.SIDEBRANCH;

                // Only interested in ID attributes
                if(!hasIdType(attr))
                    return;
                
                // Each ID attribute's value and its element's id go to the client with a handle of
                // 0.
                client.update(
                        PostingKeyNode.of(attr.getValue()),
                        nodeIdOf(element), 0);
            }
        };
    }

    /**
     * isAppendOnly is final and true here, so neither updater can change it.
     */
    abstract class Modifier extends Updater {
        public Modifier(boolean add) {
            super(add);
        }
        
        @Override
        public final boolean isAppendOnly() {
            return true;
        }
    }

}
