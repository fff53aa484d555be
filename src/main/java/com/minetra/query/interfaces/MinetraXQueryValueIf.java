package com.minetra.query.interfaces;

import org.w3c.dom.Node;

/**
 * One item of the result of an XQuery: a node or an atomic value.
 */
public interface MinetraXQueryValueIf {

    /**
     * @return the DOM node type (e.g. {@link Node#ELEMENT_NODE}) for a node,
     *         the type code of the value for an atomic value
     */
    short getNodeType();

    /**
     * @return the node, for an item that is a node
     */
    Node getNode();

    /**
     * @return the string value of the item
     */
    String asString();
}
