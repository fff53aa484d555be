package com.minetra.dom.xlink.interfaces;

import org.w3c.dom.Element;

/**
 * An arc element of an XLink extended link: it leads from the resources of
 * one label to those of another.
 */
public interface MinetraArcIf extends Element {
}
