package com.minetra.xpath.interfaces;

/**
 * The context of an XPath or XPointer query: the settings under which it is
 * evaluated (see
 * {@link com.minetra.dom.interfaces.MinetraNodeIf#createXPathContext()}).
 */
public interface MinetraXPathContextIf {
}
