package com.minetra.dom.xlink.interfaces;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * An XLink extended link element: a link between any number of local and
 * remote resources, traversed along its arcs.
 */
public interface MinetraExtendedLinkIf extends Element {

    /**
     * @return the arc elements of the link
     */
    Iterator<? extends MinetraArcIf> getArcs();
}
