package com.minetra.index.interfaces;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Interface to be implemented by content control node filters.
 */
public interface MinetraIndexNodeFilterIf extends NodeFilter
{
    
    /**
     * Returns the keys selected by this node filter for the node.
     *
     * @param node the node to get the keys for
     * @return The keys selected by the node filter for the node
     */
    public List<String> getKeys( Node node );

  }
