/*
 * A NodeList whose item returns MinetraNodeIf; as in DOM, an index outside the list gives null.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.NodeList;

public interface MinetraNodeListIf extends NodeList
{
	public MinetraNodeIf item(int index);
}
