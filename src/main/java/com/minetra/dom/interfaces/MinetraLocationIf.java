package com.minetra.dom.interfaces;

/**
 * <p> An MinetraLocationIf represents the location of a point or range
 * within a document. </p>
 *
 * @see org.w3c.dom.Node
 * @see org.w3c.dom.ranges.Range
 */
public interface MinetraLocationIf
{
	/**
	 * Specifies an location of type POINT.
	 * @see MinetraPointIf
	 */
	public static final short POINT = 301;

	/**
	 * Specifies an location of type RANGE;
	 * @see MinetraRangeIf
	 */
	public static final short RANGE = 302;

	/**
	 * @return Returns the type of location using one of the constant values defined in this
	 * class (e.g. POINT, RANGE).
	 */
	public short getLocationType();
}
