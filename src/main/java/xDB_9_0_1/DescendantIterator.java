/*
 * Walks a library tree depth-first from a root node and returns each readable node of type 9, and
 * also each node of type 203 when setting 5 parses as true. advance finds the next match, skipping
 * unreadable subtrees and non-searchable type 201 nodes. nextItem returns matches one at a time,
 * or, when a document filter is active, gathers them in batches, passes each batch through the
 * query state's filter and returns what survives. The root, the current limit and the cursor are
 * shared state; once the walk runs out, the limit is set to null and every later call returns
 * null.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the readable documents below a library node.
 */
public class DescendantIterator extends ResultSequence
{
    private LibraryNode currentLimit;
    private LibraryNode root;
    private LibraryNode cursor;
    /**
     * Fixed at construction from setting 5; a missing setting means false.
     */
    private final boolean includeAll;
    /**
     * Null means no document filter is active; otherwise it holds the filtered items of the
     * current batch that have not been returned yet.
     */
    private Iterator<? extends MinetraXQueryFilterIf.Item> filteredIterator;

    /**
     * Constructs a new iterator.
     * 
     * @param info info The stack trace element.
     * @param context the static query context.
     * @param root the root for the iteration
     */
    public DescendantIterator(final XQueryStackTraceElementImpl info,
            final XQueryContext context,
            final LibraryNode root)
    {
        super(info, context);

        this.currentLimit = root;
        this.root = root;
        this.cursor = null;

        final String retBlobs = info.getSettings().getString(context, 5);
        if (retBlobs == null)
        {
            includeAll = false;
        }
        else
        {
            includeAll = XQueryCasts.parseBoolean(retBlobs);
        }
        // Starting with an empty iterator makes the first nextFromSequence call fill the first
        // batch.
        if (context.getEvalState().hasDocumentFilter())
        {
            filteredIterator = Collections.<MinetraXQueryFilterIf.Item> emptySet().iterator();
        }
    }

    @Override
    public Item nextItem()
    {
        MinetraLibraryChildIf next;
        if (filteredIterator == null)
        {
            // unfiltered.
            if (currentLimit == null)
            {
                return null;
            }
            cursor = advance(cursor);
            if (cursor == null)
            {
                // Clearing the limit marks the walk as finished, so later calls return null at
                // once instead of restarting from the root.
                currentLimit = null;
            }
            next = cursor;
        }
        else
        {
            next = nextFromSequence();
        }
        return (Item) next;
    }

    private MinetraLibraryChildIf nextFromSequence()
    {
        // Loops until it can return a filtered item, or until the walk is finished and the last
        // batch is used up. Filtered items whose library child is null are passed over.
        while (true)
        {

            if (!filteredIterator.hasNext())
            {
                if (currentLimit == null)
                {
                    return null;
                }
                final QueryState staticContext = context.getEvalState();
                int sizeHint = staticContext.getDocumentFilterSizeHint();
                // we'll fill in some more ..
                final List<MinetraXQueryFilterIf.Item> sequence = new ArrayList<MinetraXQueryFilterIf.Item>();
                // A size hint of zero or less removes the cap, so the whole remaining walk goes
                // into one batch. With a hint of 3 and 7 matches, the batches hold 3, 3 and 1
                // nodes.
                for (int i = 0; sizeHint <= 0 || i < sizeHint; i++)
                {
                    // Skip to next document.
                    cursor = advance(cursor);
                    if (cursor == null)
                    {
                        currentLimit = null;
                        break;
                    }
                    sequence.add(cursor);
                }
                final List<? extends MinetraXQueryFilterIf.Item> filteredSequence
                        = staticContext.filterSequence(sequence);
                filteredIterator =
                        filteredSequence.iterator();
                continue;
            }
            final MinetraLibraryChildIf next = filteredIterator.next().getLibraryChild();
            if (next != null)
            {
                return next;
            }
        }
    }

    /**
     * With a null cursor the search starts at the limit itself. Otherwise it climbs through owner
     * libraries to the first following sibling, returning null when it reaches the limit. For a
     * root that is itself a type 9 node, the first call returns the root and the second call
     * returns null.
     */
    private LibraryNode advance(LibraryNode current)
    {
        while (true)
        {
            LibraryNode next;
            if (current != null)
            {
                while (true)
                {
                    if (current.equals(currentLimit))
                    {
                        // Can't advance if current == currentLimit.
                        return null;
                    }
                    next = current.getNextSibling();
                    if (next != null)
                    {
                        break;
                    }
                    current = current.getOwnerLibrary();
                }
            }
            else
            {
                next = currentLimit;
            }

            do
            {
                current = next;

                // Breaking out of the inner loop leaves current on this node, so the outer loop
                // resumes at its next sibling and never descends into it. An unreadable root ends
                // the walk at once because the root equals the limit.
                if (!current.getAuthority().isReadable())
                {
                    // Skip the unreadable sub tree.
                    break; // continue at top
                }
                else if (current.getNodeType() == 9)
                {
                    return current;
                }
                else if (includeAll && current.getNodeType() == 203)
                {
                    return current;
                }
                else if (next.getNodeType() == 201)
                {
                    final Library library = (Library) next;
                    if (library.getNonSearchable())
                    {
                        // Nothing. Just ignore the sub tree.
                        break; // continue at top
                    }
                }
                // The next node in tree order, bounded by the limit. When it is null, the outer
                // loop climbs from the last node visited and in the end returns null at the limit.
                next = current.getNextInTree(currentLimit);
            }
            while (next != null);
        }
    }

    @Override
    public Iterator<Item> getLibraryIterator()
    {
        // Only a type 201 root is reported as a library; any other root gives null.
        if(root.getNodeType() == 201) {
            return Collections.singleton((Item)root).iterator();
        }
        return null;
    }

    @Override
    public int getProperties()
    {
        // Gives 7 while the walk is unfinished and its limit is a type 201 node, and 15 otherwise,
        // including once the walk is finished.
        if(currentLimit != null && currentLimit.getNodeType() == 201) {
            return 7;
        }
        return 15;
    }
    
    
}
