package com.minetra.plugin.interfaces;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so an implementation's fields, including its child nodes and values, must be
 * serializable too.
 */
public interface CompositePostingNode extends Serializable {

    /**
     * Retrieves the parent node.
     * @return the parent node
     */
    public CompositePostingNode getParent();

    /**
     * Retrieves the next sibling, if any.
     * @return the next sibling
     */
    public CompositePostingNode getNextSibling();

    /**
     * Retrieves the children of this node.
     * @return a list of child nodes.
     */
    public List<CompositePostingNode> getChildren();

    /**
     * get component index number.
     */
    public int getComponentIndex();

    /**
     * Get the values for this node.
     * @return The list of values.
     */
    public List<?> getValues();

     public boolean isLeaf();

    public int getChildNumber();
}
