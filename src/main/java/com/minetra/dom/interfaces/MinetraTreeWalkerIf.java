/*
 * Returned by MinetraNodeIf.getElementsByTagNameWalker; moves through nodes below getRoot and
 * reports the current one.
 */
package com.minetra.dom.interfaces;

public interface MinetraTreeWalkerIf
{
	public MinetraNodeIf getRoot();
	public MinetraNodeIf nextNode();
	public MinetraNodeIf previousNode();
	public MinetraNodeIf lastNode();
	public MinetraNodeIf firstNode();
	public MinetraNodeIf currentNode();
}
