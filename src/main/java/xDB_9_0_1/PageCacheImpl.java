package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

/**
 * Manages a cache of {@link BufferFrame} objects. The probationary part is a doubly linked list running from
 * {@code freshHead} to {@code oldHead} with fresh, warm and old pages; aged pages form a circular list
 * headed by {@code agedHead}.
 * <p>Page ages: 0 fresh, 1 warm, 2 old (from the warm area), 3 old (demoted from the aged area), 4 aged,
 * 5 and 6 in the wash (coming from the probationary and from the aged part respectively).</p>
 * @see BufferFrame
 */
public final class PageCacheImpl implements MinetraPageCacheIf
{
	/** The maximum number of pages in the cache. */
	private int maxPages;

	/** The desired number of probational pages. */
	private int probationTarget;

	/** The head of the probational area. */
	private BufferFrame freshHead, freshTail, oldTail;

	/** The head of the old area. */
	private BufferFrame oldHead;

	/** The head of the aged area. */
	private BufferFrame agedHead;
	
	/** The number of fresh pages. */
	private int freshCount;

	/** The number of warm pages. */
	private int warmCount;

	/** The number of old pages. */
	private int oldCount;

	/** The number of aged pages. */
	private int agedCount;

	/** Number of pages in the wash counted as clean. */
	private int cleanWashCount;

	/** Number of pages in the wash counted as dirty. */
	private int dirtyWashCount;

	/**
	 * Create a new PageCacheImpl with maximum size cachePages.
	 *
	 * @param cachePages the cache size.
	 */
	private PageCacheImpl(int cachePages)
	{
		maxPages = cachePages;
		pageIterator();
	}

	/**
	 * Create a new PageCacheImpl with maximum size cachePages.
	 *
	 * @param cachePages the cache size.
	 */
	public static PageCacheImpl create(int cachePages)
	{
		return new PageCacheImpl(cachePages);
	}

	/**
	 * Initialize Page cache if it wasn't initialized. Must be called when pageSize is known.
	 * 
	 * @param pageSize the page size in bytes
	 */
	public void initialize(int pageSize)
	{
		// A size of 0 means sizing by memory. Half the maximum heap is used, or half the current
		// total when the heap has no limit. That is divided into pages and kept between 8 and
		// Integer.MAX_VALUE, and a pageSize of 0 throws ArithmeticException. Example: a 1 GiB heap
		// with 8192-byte pages gives 65536 pages.
		if (maxPages == 0)
		{
			Runtime runtime = Runtime.getRuntime();
			long maxMemory = runtime.maxMemory();
			if (maxMemory == Long.MAX_VALUE)
			{
				maxMemory = runtime.totalMemory();
			}
			maxMemory /= 2; // use a maximum of half the available memory
			long pages = maxMemory / pageSize;
			if (pages < 8)
			{
				pages = 8;
			}
			else if (pages > Integer.MAX_VALUE)
			{
				pages = Integer.MAX_VALUE;
			}
			this.maxPages = (int) pages;
		}
		if (probationTarget == 0)
		{
			// Example: 65536 pages give an initial target of 8192.
			probationTarget = maxPages >>> 3;
		}
	}

	public int getCachePages()
	{
		return maxPages;
	}

	/**
	 * Make the next fresh page a warm page.
	 */
	private void growFresh()
	{
		assert freshCount > 0;
		assert freshHead != null;
		assert freshTail != freshHead;
		assert oldTail != freshHead;
		assert oldHead != null;

		final BufferFrame newPage;
		// freshTail is the newest non-fresh page, so the oldest fresh page sits just before it.
		// With freshTail null, all pages are fresh and the oldest is oldHead.
		if (freshTail == null)
		{
			assert oldTail == null;
			newPage = oldHead;
		}
		else
		{
			newPage = freshTail.getPrevious();
		}
		assert newPage.getAge() == 0;
		assert newPage.getNext() == freshTail;

		freshCount--;
		// Cleared so that isReferenced later tells whether the page was used while warm.
		newPage.clearReferenced(); // reset referenced bit
		newPage.setAge((byte) 1);
		freshTail = newPage;
		warmCount++;
	}

	/**
	 * Move the oldest warm page to the aged area if it was referenced, otherwise to the old area.
	 */
	private void rotateWarm()
	{
		assert warmCount > 0;
		// The oldest warm page sits just before oldTail, or at oldHead when there are no old
		// pages.
		BufferFrame testPage = (oldTail == null ? oldHead : oldTail.getPrevious());
		assert testPage.getAge() == 1;
		assert testPage.getNext() == oldTail;

		warmCount--;
		if (testPage.isReferenced())
		{
			BufferFrame prev = testPage.getPrevious();
			if (prev == null)
			{
				assert freshHead == testPage;
				assert freshTail == testPage;
				assert freshCount == 0;
				assert warmCount == 0;
				freshHead = freshTail = oldTail;
			}
			else
			{
				assert freshCount > 0 || warmCount > 0;
				prev.setNext(oldTail);
				if (freshTail == testPage)
				{
					assert warmCount == 0;
					freshTail = oldTail;
				}
			}
			if (oldTail == null)
			{
				// Special case
				assert oldCount == 0;
				oldHead = prev;
			}
			else
			{
				assert oldCount > 0;
				oldTail.setPrevious(prev);
			}
			// addToAged sets both links of testPage, so its stale links need no clearing.
			addToAged(testPage);
		}
		else
		{
			// An unreferenced page stays in place; addToOld only moves the oldTail boundary onto
			// it.
			testPage.setAge((byte) 2);
			addToOld(testPage);
		}
	}

	/**
	 * Adjust the probation target on the basis of the page's age byte.
	 *
	 * @param age the pages age byte
	 */
	private void adjustProbationTarget(byte age)
	{
		// A page referenced again after leaving probation (ages 2 and 5) grows the target, up to a
		// quarter of the cache. One from the aged area (ages 3 and 6) shrinks it, down to 0.
		// Example: 65536 pages cap the target at 16384.
		if (age == 2 || age == 5)
		{
			if (probationTarget < maxPages >>> 2)
			{
				probationTarget++;
			}
		}
		else
		{
			if (probationTarget > 0)
			{
				probationTarget--;
			}
		}
	}

	/**
	 * Take the oldest old page out of the list. A referenced page goes to the aged area, a page in use goes
	 * to the wash, any other page is evicted.
	 */
	private void washOldest()
	{
		assert oldCount > 0;
		BufferFrame washPage = oldHead;
		byte age = washPage.getAge();
		assert age == 2 || age == 3 : (int) age;
		assert washPage.getNext() == null;
		final BufferFrame prev = washPage.getPrevious();
		oldCount--;

		if (prev == null)
		{
			assert freshHead == washPage;
			assert freshTail == washPage;
			assert oldTail == washPage;
			oldHead = null;
		}
		else
		{
			prev.setNext(null);
			oldHead = prev;
		}
		if (oldTail == washPage)
		{
			assert oldCount == 0;
			oldTail = null;
			if (freshTail == washPage)
			{
				assert warmCount == 0;
				freshTail = null;
				if (freshHead == washPage)
				{
					assert freshCount == 0;
					freshHead = null;
				}
			}
		}
		if (washPage.isReferenced())
		{
			adjustProbationTarget(age);
			addToAged(washPage);
		}
		else
		{
			washPage.setPrevious(null);
			if (washPage.isInUse())
			{
				// Age 5 or 6 records whether the page came from probation or from the aged area,
				// for adjustProbationTarget later.
				washPage.setAge(age == 2 ? (byte) 5 : (byte) 6);
				if (washPage.isModified())
				{
					dirtyWashCount++;
				}
				else
				{
					cleanWashCount++;
				}
			}
			else
			{
				washPage.discardContents();
				washPage.evict();
			}
		}
	}

	private void addToAged(BufferFrame page)
	{
		page.clearReferenced();
		page.setAge((byte) 4);
		if (agedHead == null)
		{
			assert agedCount == 0;
			page.setNext(page);
			page.setPrevious(page);
		}
		else
		{
			assert agedCount > 0;
			BufferFrame tail = agedHead.getPrevious();
			page.setNext(agedHead);
			page.setPrevious(tail);
			tail.setNext(page);
			agedHead.setPrevious(page);
		}
		// The page is linked in just before the old head and becomes the head, so
		// agedHead.getPrevious() is the oldest aged page.
		agedHead = page;
		agedCount++;
	}

	/**
	 * Move the first unreferenced aged page to the old area. Referenced pages passed on the way have their
	 * referenced bit cleared.
	 */
	private void demoteAgedToOld()
	{
		assert agedCount > 0;
		BufferFrame oldPage;
		// Referenced pages at the old end get their bit cleared and become the head, so the loop
		// ends within one turn of the circle.
		for (;;)
		{
			oldPage = agedHead.getPrevious();
			if (!oldPage.isReferenced())
			{
				break;
			}
			oldPage.clearReferenced();
			agedHead = oldPage;
		}

		BufferFrame prev;
		assert oldPage.getAge() == 4;

		agedCount--;
		if (oldPage == agedHead)
		{
			assert agedCount == 0;
			agedHead = null;
		}
		else
		{
			prev = oldPage.getPrevious();
			prev.setNext(agedHead);
			agedHead.setPrevious(prev);
		}

		oldPage.setAge((byte) 3);

		// The page goes in as the newest old page, just before the current oldTail. When there are
		// no old pages, it goes after the last page.
		oldPage.setNext(oldTail);
		if (oldTail == null)
		{
			// special case
			assert oldCount == 0;
			prev = oldHead;
			oldHead = oldPage;
		}
		else
		{
			assert oldCount > 0;
			prev = oldTail.getPrevious();
			oldTail.setPrevious(oldPage);
		}

		oldPage.setPrevious(prev);
		if (prev == null)
		{
			// special case
			assert freshCount == 0;
			freshHead = oldPage;
		}
		else
		{
			assert freshCount > 0 || warmCount > 0;
			prev.setNext(oldPage);
		}

		// This check must run before addToOld moves oldTail. Equal boundaries mean there are no
		// warm pages, so freshTail must move onto the new first old page as well.
		if (freshTail == oldTail)
		{
			assert warmCount == 0;
			freshTail = oldPage;
		}
		addToOld(oldPage);
	}

	/**
	 * Make page the tail of the old area; a page that is not in use starts being washed.
	 */
	private void addToOld(BufferFrame page)
	{
		oldTail = page;
		oldCount++;
		if (!page.isInUse())
		{
			if (page.isModified())
			{
				page.getOwner().wash(page);
			}
			else if (page.isDirty())
			{
				page.wash();
			}
		}
	}

	/**
	 * Moves pages between the areas of this cache until each area is within its target size.
	 * 
	 * @return <code>true</code> if the old area is empty but still above its target size,
	 * <code>false</code> otherwise.
	 */
	public boolean balance()
	{
		assert Thread.holdsLock(this);
		// Each pass may take one step of each kind, and the loop repeats until a pass changes
		// nothing. The caller must hold this cache's monitor.
		for (;;)
		{
			boolean retry = false;
			if (freshCount > probationTarget)
			{
				// grow a page
				growFresh();
				retry = true;
			}
			if (warmCount > probationTarget)
			{
				// rotate a warm page to the next queue
				rotateWarm();
				retry = true;
			}
			int desiredTotal = maxPages - dirtyWashCount;
			if (desiredTotal < 0)
			{
				desiredTotal = 0;
			}
			// Example: 65536 pages, no dirty wash pages and a target of 8192 give 8192 free wash
			// slots. That leaves room for 65536 - 16384 - 8192 = 40960 aged pages.
			int desiredWashFree = desiredTotal >>> 3;
			int desiredOld = desiredTotal - ((probationTarget << 1) + desiredWashFree);
			if (desiredOld < 0)
			{
				desiredOld = 0;
			}
			if (agedCount > desiredOld)
			{
				// demote an aged page to the old area
				demoteAgedToOld();
				retry = true;
			}
			int desiredWash = desiredWashFree - cleanWashCount;
			if (oldCount > desiredWash)
			{
				// desiredWash can be negative when clean wash pages exceed their share. With no
				// old page left to wash, the method returns true.
				if (oldCount == 0)
				{
					break;
				}
				// wash oldest old
				washOldest();
				retry = true;
			}
			if (!retry)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Add a fresh page to the cache at the head of the chain.
	 *
	 * @param page the page.
	 */
	public void addFresh(BufferFrame page)
	{
		assert Thread.holdsLock(this);
		assert page.getAge() == 0;
		assert page.getPrevious() == null;
		// The new page goes before all others, so freshTail, which marks the first non-fresh page,
		// needs no change. In an empty list the page is also oldHead.
		page.setNext(freshHead);
		if (freshHead == null)
		{
			assert freshTail == null;
			assert oldTail == null;
			assert oldHead == null;
			oldHead = page;
		}
		else
		{
			assert oldHead != null;
			freshHead.setPrevious(page);
		}
		freshHead = page;
		freshCount++;
	}

	/**
	 * Remove a page from its respective age list and adjust the list's head and tail pointers.
	 *
	 * @param page the page
	 */
	private void unlink(BufferFrame page)
	{
		assert Thread.holdsLock(this);
		BufferFrame next = page.getNext(), prev = page.getPrevious();
		byte age = page.getAge();
		// A null link marks an end of the probationary list. Aged pages sit in a circle and always
		// have both links.
		if (prev == null)
		{
			// Special case
			assert age < 4;
			assert freshHead == page;
			freshHead = next;
		}
		else
		{
			prev.setNext(next);
		}
		if (next == null)
		{
			// Special case
			assert age < 4;
			assert oldHead == page;
			oldHead = prev;
		}
		else
		{
			next.setPrevious(prev);
		}
		page.setNext(null);
		page.setPrevious(null);
		// Ages 5 and 6 are in no list and must not reach here; release and markWashed check for
		// them first.
		switch (age)
		{
			case 0:
				assert freshCount > 0;
				freshCount--;
				assert freshTail != page;
				assert oldTail != page;
				break;

			case 1:
				assert warmCount > 0;
				warmCount--;
				// A boundary resting on the removed page moves to the next, older page.
				if (freshTail == page)
				{
					freshTail = next;
				}
				assert oldTail != page;
				break;

			case 2:
			case 3:
				assert oldCount > 0;
				oldCount--;
				if (oldTail == page)
				{
					// Special case
					oldTail = next;
					if (freshTail == page)
					{
						assert warmCount == 0;
						freshTail = next;
					}
				}
				break;

			case 4:
				assert agedCount > 0;
				agedCount--;
				if (agedHead == page)
				{
					if (next == page)
					{
						// Special case
						assert prev == page;
						assert agedCount == 0;
						agedHead = null;
					}
					else
					{
						assert agedCount > 0;
						agedHead = next;
					}
				}
				break;

			default:
				assert false : (int) age;
				break;
		}
	}

	/**
	 * If the page is in the old area, it is moved to the aged area and the probation target is adjusted.
	 *
	 * @param page
	 * @return <code>true</code> if the page was moved, <code>false</code> otherwise.
	 */
	public boolean reinsertIfWashed(BufferFrame page)
	{
		assert Thread.holdsLock(this);
		byte age = page.getAge();
		// Old pages count as in the wash because addToOld starts washing them.
		boolean inWash = ((age == 2 || age == 3));
		if (inWash)
		{
			unlink(page);
			adjustProbationTarget(age);
			addToAged(page);
		}
		return inWash;
	}

	/**
	 * Moves a page that is in use into the wash, or evicts a page that is not.
	 *
	 * @param oldpage
	 */
	public void markWashed(BufferFrame oldpage)
	{
		assert Thread.holdsLock(this);
		byte age = oldpage.getAge();
		if (oldpage.isInUse())
		{
			oldpage.clearReferenced();
			// A page already in the wash only has its referenced bit cleared. Other pages get age
			// 5 if they came from probation and age 6 if from the aged area, and they are counted
			// as clean.
			if (age != 5 && age != 6)
			{
				unlink(oldpage);
				byte newAge;
				switch (age)
				{
					case 0:
					case 1:
					case 2:
						newAge = 5;
						break;

					case 3:
					case 4:
						newAge = 6;
						break;

					default:
						throw new AssertionError(age);
				}
				oldpage.setAge(newAge);
				cleanWashCount++;
			}
		}
		else
		{
			// The page has been removed
			assert age != 5 && age != 6;
			oldpage.evict();
			unlink(oldpage);
		}
	}

	/**
	 * Remove a page from the cache.
	 *
	 * @param pageImpl the implementation of the page.
	 */
	public synchronized void release(AbstractSession session, BufferFrame pageImpl)
	{
		if (pageImpl.isInUse())
		{
			session.unregisterPage(pageImpl);
		}
		byte age = pageImpl.getAge();
		// Wash pages are in no list, so only the dirty wash count is reduced.
		if (age == 5 || age == 6)
		{
			dirtyWashCount--;
		}
		else
		{
			unlink(pageImpl);
		}
	}

	public void onNewPage(BufferFrame newpage)
	{
		assert Thread.holdsLock(this);
		switch (newpage.getAge())
		{
			case 5:
			case 6:
				// Falls through on purpose: a wash page is recounted from dirty to clean, then
				// washed like an old page.
				dirtyWashCount--;
				cleanWashCount++;
			case 2:
			case 3:
				newpage.wash();
				break;
		}
	}

	/**
	 * Evicts the page if it is unpinned.
	 * 
	 * @param oldpage the page.
	 */
	public void evictIfUnpinned(BufferFrame oldpage)
	{
		assert Thread.holdsLock(this);
		if (oldpage.isUnpinned())
		{
			byte age = oldpage.getAge();
			assert age != 6 && age != 5;
			oldpage.evict();
			unlink(oldpage);
		}
	}

	/**
	 * Called when a page has been washed. A dirty page is washed again; a clean page in the wash goes to the
	 * aged area if it was referenced and is evicted otherwise. Wakes up waiting threads.
	 */
	public void pageWashed(BufferFrame page)
	{
		assert Thread.holdsLock(this);
		if (page.isDirty())
		{
			// A page dirtied again keeps its place and counts, and is washed once more.
			page.wash();
		}
		else
		{
			byte age = page.getAge();
			if (age == 5 || age == 6)
			{
				cleanWashCount--;
				if (page.isReferenced())
				{
					adjustProbationTarget(age);
					addToAged(page);
				}
				else
				{
					page.discardContents();
					page.evict();
				}
			}
		}
		// The caller must hold this cache's monitor, or notifyAll throws
		// IllegalMonitorStateException.
		notifyAll();
	}

	public IterableIterator<BufferFrame> pageIterator()
	{
		return new PageImplIterator();
	}

	/**
	 * Iterates over the probationary pages and then over the aged pages.
	 */
	private final class PageImplIterator extends IterableIteratorBase<BufferFrame>
	{
		/**
		 * The walk starts at freshHead, or at agedHead when the probationary list is empty; if
		 * both are null there are no elements.
		 */
		private BufferFrame nextPage =
				getFreshHead(PageCacheImpl.this) == null ? getAgedHead(PageCacheImpl.this) : getFreshHead(PageCacheImpl.this);

		/**
		 * @return <tt>true</tt> if this iterator has more elements.
		 */
		@Override
		public boolean hasNext()
		{
			return (nextPage != null);
		}

		/**
		 * Returns the next {@code BufferFrame} in the list.
		 * 
		 * @throws java.util.NoSuchElementException iteration has no more elements.
		 */
		@Override
		public BufferFrame next()
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}

			BufferFrame p = nextPage;
			nextPage = p.getNext();
			// The probationary list ends with a null next, after which the walk continues around
			// the aged circle. It stops on coming back to agedHead. Pages in the wash (ages 5 and
			// 6) are in neither list and are not returned.
			if (nextPage == null)
			{
				nextPage = getAgedHead(PageCacheImpl.this);
			}
			else if (nextPage == getAgedHead(PageCacheImpl.this))
			{
				nextPage = null;
			}

			return p;
		}
	}

	public static BufferFrame getFreshHead(PageCacheImpl cache) {
		return cache.freshHead;
	}

	public static BufferFrame getAgedHead(PageCacheImpl cache) {
		return cache.agedHead;
	}
}
