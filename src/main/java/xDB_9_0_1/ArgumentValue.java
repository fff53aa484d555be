package xDB_9_0_1;

import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The value of one argument as an extension function receives it: an iterator over the items,
 * read from the evaluated argument as the function asks for them. It is valid only during the
 * call; close ends it.
 */
public class ArgumentValue implements Iterator<MinetraXQueryValueIf> {

	private ResultSequence result;

	private Item next;

	public ArgumentValue(ResultSequence result) {
		this.result = result;
	}

	public boolean hasNext() {
		if (next == null && result != null) {
			next = result.nextItem();
			if (next == null) {
				result = null;
			}
		}
		return next != null;
	}

	public MinetraXQueryValueIf next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Item item = next;
		next = null;
		return item;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Ends the value: later reads find no more items.
	 */
	public void close() {
		result = null;
		next = null;
	}
}
