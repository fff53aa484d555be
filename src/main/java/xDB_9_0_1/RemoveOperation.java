package xDB_9_0_1;

/**
 * Edit operation class that removes the node that starts at a given location
 */
public class RemoveOperation extends LocatedEditOperation {

    public RemoveOperation(Page page, int recPos) {
        super(page, recPos);
    }

    /**
     * Return the {@link EditOperation} for removing the target node in the given document.
     */
    public static RemoveOperation forNode(StoredDocument doc, StoredNode target) {
        // Uses the same kind code 1 as inverse, so the inverse of a removal is again a removal at
        // that location.
        return create(doc, 1, EditOperation.at(target));
    }

    /**
     * Applies this edit operation to the given document.
     */
    @Override
    public void apply(StoredDocument document) {
        StoredNode removalTarget = resolveNode(getLocation(), document);
        // The target must have a parent. A node without one cannot be removed this way.
        StoredNode parent = removalTarget.parent();
        parent.removeChildInternal(removalTarget);
    }
    
    @Override
    public String toString () {
        StringBuilder buffer = new StringBuilder();
        
        buffer.append("\n*********** Remove EditOperation *************");
        buffer.append("\nNode to be removed          : " + getLocation());
        buffer.append("\n**********************************************");
        
        return buffer.toString();
    }

    /**
     * Returns a new operation of the same kind for the same location.
     */
    @Override
    public EditOperation inverse(StoredDocument doc) {
        return create(doc, 1, getLocation());
    }

    /**
     * This operation holds no names or cache, so these do nothing and the size estimate is 0.
     */
    @Override
    public void convertNameBase(NameBase oldNamebase) {}

	@Override
	public void clearCache() {}

	@Override
	public long getEstimatedSize() {
		return 0;
	}
}
