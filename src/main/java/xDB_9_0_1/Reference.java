package xDB_9_0_1;

/**
 * A persistent reference record of a library (see ReferenceNode for its layout): a link to the next reference and a value.
 */
public final class Reference extends ReferenceNode {

    public Reference(Page page, int slot) {
        super(page, slot);
    }
}
