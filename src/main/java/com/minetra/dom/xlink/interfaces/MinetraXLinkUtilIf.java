package com.minetra.dom.xlink.interfaces;

/**
 * The XLink utility that a driver hands out (see
 * {@link com.minetra.core.interfaces.MinetraDriverIf#getXLinkUtil()}).
 */
public interface MinetraXLinkUtilIf {
}
