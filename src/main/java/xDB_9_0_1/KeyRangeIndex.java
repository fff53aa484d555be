/*
 * Turns a list of key values into the encoded byte key of a BTree index, guided by the list of key
 * types, and serves range scans, single lookups and the stored value count over that index.
 * toSearchKey sizes the key with computeKeyLength and then fills it with writeKey; the two walk
 * the values and types in step, so they must agree on where to stop and where delimiters go.
 * Scanned keys are decoded back into values by KeyIterator.
 */
package xDB_9_0_1;

import java.util.Iterator;
import java.util.List;

public final class KeyRangeIndex implements ValueSource
{
	private final BTree index;

	private final List<Integer> keyTypes;

	private final long indexedValueCount;

	public KeyRangeIndex(BTree index,
	                     List<Integer> keyTypeList,
	                     long numberOfIndexedValues)
	{
		this.index = index;
		this.keyTypes = keyTypeList;
		this.indexedValueCount = numberOfIndexedValues;
	}

	public ContextHolder createScan(Object start, Object end,
	                                boolean startPrefix, boolean endPrefix,
	                                boolean startExclusive, boolean endExclusive,
	                                boolean descending)
	{
		byte[] startKey = toSearchKey(start);
		// When both bounds are the same object, it is encoded once and used for both ends.
		byte[] endKey = (end == start ? startKey : toSearchKey(end));

		BTreeIterator iterator = index.createIterator(startKey, endKey,
												startPrefix, endPrefix,
												startExclusive, endExclusive,
												descending);
		return new KeyIterator(iterator);
	}

	public SizedText getEntry(Object key, int lockType)
	{
		byte[] searchKey = toSearchKey(key);
		return index.lookup(searchKey, lockType);
	}
	
	private byte[] toSearchKey(Object key)
	{
		// The key must be a List of values in key-type order; a null value ends the key there,
		// leaving a prefix.
		List<?> keyList = (List) key;
		int searchKeylen = computeKeyLength(keyList);
		byte[] searchKey = new byte[searchKeylen];
		writeKey(searchKey, keyList);
		return searchKey;
	}
	
	private int computeKeyLength(List<?> keyList)
	{
		Iterator<Integer> keyTypeIter = keyTypes.iterator();
		int i = 0;
		int size = keyList.size();
		int total = 0;
		// Example with a variable-length value followed by a fixed-length one: total is the size
		// of the first, plus one delimiter, plus the size of the second; no delimiter follows the
		// last value written.
		while(true)
			{
				Object nodekey = keyList.get(i);
				if(nodekey == null)
					break;
				int nodekeytype = (keyTypeIter.next()).intValue();
				int ksize = KeyCodec.keySize(nodekey,nodekeytype);
				total += ksize;
				// a variable-length key element is followed by a delimiter,
				// unless it is the last key element or there are no more key types
				if(i==size-1 || !keyTypeIter.hasNext())
					break;
				if(KeyCodec.isVariableLength(nodekeytype))
					total++;
				i++;
			}
		return total;
	}
	

	private void writeKey(byte[]searchKey, List<?> keyList)
	{
		Iterator<Integer> keyTypeIter = keyTypes.iterator();
		int i = 0;
		int size = keyList.size();
		int total = 0;
		while(true)
		{
			Object nodekey = keyList.get(i);
			if(nodekey == null)
				break;
				
			int nodekeytype = (keyTypeIter.next()).intValue();
			KeyCodec.encodeKey(searchKey,total,nodekey,nodekeytype);
			// a variable-length key element is followed by a delimiter,
			// unless it is the last key element or there are no more key types
			if(i==size-1 || !keyTypeIter.hasNext())
				break;
			total += KeyCodec.keySize(nodekey,nodekeytype);
			if(KeyCodec.isVariableLength(nodekeytype))
				total++;
			i++;
		}
	}

	public long getCount()
	{
		return indexedValueCount;
	}

	public static List getKeyTypes(KeyRangeIndex keyRange)
	{
		return keyRange.keyTypes;
	}

	public static BTree getIndex(KeyRangeIndex keyRange)
	{
		return keyRange.index;
	}
	
	private final class KeyIterator implements ContextHolder
	{
		private final BTreeIterator delegate;

		public KeyIterator(BTreeIterator iterator)
		{
			this.delegate = iterator;
		}
		
		public boolean hasNext()
		{
			return delegate.hasNext();
		}

		public Object next()
		{
			byte[] next = delegate.nextKey();
			// Decodes the raw key bytes back into values with the index's key types and the
			// BTree's context.
			return KeyCodec.decodeKeys(
						next, getKeyTypes(KeyRangeIndex.this), getIndex( KeyRangeIndex.this).getContext());
		}

		public SizedText getCursor()
		{
			return delegate.cursor();
		}
	}
}
