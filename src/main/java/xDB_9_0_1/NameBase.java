/*
 * Maps names to integer codes. The table is stored either in a B-tree or in memory. The factories
 * choose the kind: when loading, bit 0x40 of the stored slot type decides; when creating,
 * concurrent name bases are B-tree backed and may not be temporary. Subclasses supply lookup, the
 * reverse get by code and the counts. addName and get are thin wrappers over lookup that differ
 * only in whether a missing name is added.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

public abstract class NameBase extends PersistentNode {
	public NameBase(Page owner, int startSlot) {
		super(owner, startSlot);
	}

	public static NameBase create(Page page, int slot, int slotType) {
		// A clear 0x40 bit selects the B-tree kind. For example, slot type 0x41 has the bit set
		// and yields an in-memory name base.
		if ((slotType & 0x40) == 0 ) {
			return new BTreeNameBase(page, slot);
		} else {
			return new InMemoryNameBase(page, slot);
		}
	}

	public static NameBase load(Page page, int slot) {
		int type = getSlotType(page, slot);
		return create(page, slot, type);
	}

	public static NameBase create(AbstractNode context, boolean concurrent, boolean temporary) {
		if (concurrent) {
			if (temporary) {
				throw new MinetraException(2, "Trying to create concurrent temporary namebase");
			}
			return BTreeNameBase.create(context);
		}

		return InMemoryNameBase.create(context, temporary);
	}

	public abstract AbstractNode getContext();

	/** The code of the name, added if new; a null name (no namespace or prefix) is code -1. */
	public final int addName(String name) {
		if (name == null) {
			return -1;
		}
		return lookup(name, true);
	}

	public final int get(String name) {
		return lookup(name, false);
	}

	/**
	 * Re-adds every old name in code order and requires each one to get the same code here, so
	 * codes issued by the old name base keep meaning the same names. The first mismatch throws.
	 */
	public final void verifyCompatible(NameBase oldNamebase) {
		int count = oldNamebase.getNumEntries();
		for (int i = 0; i < count; ++i) {
			String name = oldNamebase.get(i);
			int newCode = addName(name);
			if (newCode != i) {
				throw new MinetraException(2, "New code " + newCode + " does not equal old code " + i + " for name " + name);
			}
		}
	}

	/**
	 * Stores the names as one string list joined by the separator, readable with readStringAt.
	 */
	protected static long storeNames(AbstractSession session, long ownerId, final java.util.List<String> names) {
		// starts[i] is the offset of name i in the joined text, with one separator after each
		// name. For example, names "ab" and "c" give starts {0,3,5}, and length() is 5-1=4 because
		// the last separator is dropped.
		final int[] starts = new int[names.size() + 1];
		for (int i = 0; i < names.size(); ++i) {
			starts[i + 1] = starts[i] + names.get(i).length() + 1;
		}
		return storeChars(session, ownerId, new StringWrapper() {
			public int length() {
				return starts[starts.length - 1] - 1;
			}

			public int charAt(int i) {
				// A miss returns -(insertion point)-1, so -k-2 is the index of the last start
				// before i. With starts {0,3,5} and i=2, binarySearch returns -2, k becomes 0, pos
				// is 2, which is past "ab", so the separator code -2 is returned.
				int k = java.util.Arrays.binarySearch(starts, i);
				if (k < 0) {
					k = -k - 2;
				}
				int pos = i - starts[k];
				String name = names.get(k);
				return pos < name.length() ? name.charAt(pos) : -2;
			}
		});
	}

	public abstract int lookup(String name, boolean create);

	public abstract String get(int code);

	public abstract int getNumEntries();

	public abstract void reset();

	public abstract int countUsed();
}
