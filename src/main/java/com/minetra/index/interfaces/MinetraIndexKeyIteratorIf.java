package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * The base interface for xDB index iterators. This interface defines common methods for iterators of all types of indexes.
 * This interface is returned by {@link MinetraIndexIf#getKeys()} and {@link MinetraIndexIf#getKeysFrom(Object)}.
 * May be used in {@link java.lang.Iterable Iterable} contexts using {@link com.minetra.util.interfaces.IterableIterator}.
 */
public interface MinetraIndexKeyIteratorIf extends IterableIterator<Object> {
	/**
	 * Returns the nodes corresponding to the current key of the iterator.
	 * 
	 * @return the nodes corresponding to the current key
	 */
	public MinetraNodeIteratorIf getNodes();
}
