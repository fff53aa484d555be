package xDB_9_0_1;

import com.minetra.plugin.interfaces.CompositePostingNode;

/**
 * The keys that one indexed value adds to an index: a tree whose levels are the components of a
 * composite key, or a single list of keys.
 */
public interface PostingNode extends CompositePostingNode {

    /**
     * The number of key components.
     */
    int getComponentCount();

    /**
     * The component that holds the full-text words of the key, or -1 when no component does.
     */
    int getFtIndex();
}
