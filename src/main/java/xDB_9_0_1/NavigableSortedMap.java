/*
 * A sorted map that also exposes its first and last entries. Its range views can make each end
 * inclusive or exclusive, and they return this same map type.
 */
package xDB_9_0_1;

import java.util.Map;
import java.util.SortedMap;

public interface NavigableSortedMap<K, V> extends SortedMap<K, V> {
	public abstract Map.Entry<K, V> firstEntry();

	public abstract Map.Entry<K, V> lastEntry();

	public abstract NavigableSortedMap<K, V> subMapRange(K fromKey, boolean inclusiveFrom, K toKey, boolean inclusiveTo);

	public abstract NavigableSortedMap<K, V> headMapOf(K toKey, boolean inclusiveKey);

	public abstract NavigableSortedMap<K, V> tailMapOf(K fromKey, boolean inclusiveKey);
}
