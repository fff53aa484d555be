/*
 * Contract for applying a list of index plans, or for replacing one plan with another.
 */
package xDB_9_0_1;

import java.util.List;

public interface EntryUpdater {
	public abstract void applyEntries(List<IndexPlan> entries, boolean stripNamespaces);

	public abstract void replaceEntry(IndexPlan oldEntry, IndexPlan newEntry);
}
