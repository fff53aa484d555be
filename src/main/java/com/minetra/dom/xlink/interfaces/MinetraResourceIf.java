package com.minetra.dom.xlink.interfaces;

import org.w3c.dom.Element;

/**
 * A resource element of an XLink extended link: a local resource taking part
 * in the link, which arcs name by its label.
 */
public interface MinetraResourceIf extends Element {

    /**
     * @return the value of the resource's xlink:label attribute
     */
    String getLabel();
}
