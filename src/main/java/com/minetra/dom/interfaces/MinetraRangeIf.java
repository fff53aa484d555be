package com.minetra.dom.interfaces;

/**
 * <p> An MinetraRangeIf represents a range within a document,
 * given by a start point and an end point. </p>
 *
 * @see MinetraLocationIf
 */
public interface MinetraRangeIf
{
	/**
	 * @return the start point.
	 */
	public MinetraPointIf getStartPoint();

	/**
	 * @return the end point.
	 */
	public MinetraPointIf getEndPoint();
}
