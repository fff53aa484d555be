package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lazily evaluated value of a declared variable. Items are pulled from the source on demand and
 * kept, so each is computed once and can be read by index any number of times.
 */
public class CachedVariableValue implements Cloneable
{
    private final VariableDefinition definition;
    
    private final XQueryContext owner;
    
    /**
     * The source of the values.  (ie. the result sequence of the
     * {@link #definition}'s {@link VariableDefinition#getExpression()
     * expression}.)
     */
    private ResultSequence source;
    
    /**
     * The items of this variable fetched so far from its {@link #source}.
     */
    private List<Item> items;
    
    /**
     * All items in this variable have been acquired.
     * This is set once the underlying {@link #source} has returned
     * <code>null</code>.
     */
    private boolean exhausted;
    
    /**
     * Set on first evaluation and never cleared. Later calls skip the check because source is set
     * or exhausted is true.
     */
    private boolean evaluating;
    
    /**
     * Signifies that the underlying {@link #source} has been closed.
     */
    private boolean closed;
    
    /**
     * A copy of the items of the {@link #source source}'s iterator,
     * taken when the source was closed.
     */
    private ArrayList<Item> savedItems;
    
    private int savedItemType;

    public CachedVariableValue(VariableDefinition varDef, XQueryContext owner) {
        this.definition = varDef;
        this.owner = owner;
    }
    
    private void ensureInitialized() {
        if (this.source == null && !this.exhausted) {
            // A read of this variable during its own evaluation arrives here with evaluating still
            // set, which raises XQST0054.
            if (this.evaluating) {
                throw new MinetraXQueryErrorException(definition.getExpression().getInfo(), "XQST0054", "It is a static error if a variable depends on itself.");
            }
            this.evaluating = true;
            AbstractFunction expr = this.definition.getExpression();
            // Evaluated in a clone with an empty bindings array sized by the definition's slot
            // count, so the expression's locals never touch the caller's slots.
            XQueryContext newContext = owner.withBindings(new LazySequence[this.definition.getSlotCount()]);
            this.source = expr.evaluate(newContext, true);
            this.items = new ArrayList<Item>();
        }
    }
    
    /**
     * Returns the item at the given 0-based index, fetching more items
     * from the source as needed.
     *
     * @param index the 0-based index of the item to return
     * @return the item at position index, or <code>null</code> when no item exists
     * at that position
     */
    public Item getItem(int index) {
        ensureInitialized();
        // This check comes after initialization, so even a negative index starts evaluation.
        if (index < 0) {
            return null;
        }
        Item value;
        if (index < this.items.size()) {
            value = this.items.get(index);
        } else if (this.exhausted) {
            value = null;
        } else {
            // request more items
            do {
                value = this.fetchNext();
                if (value != null && index < this.items.size()) {
                    break;
                }
            } while (value != null);
        }
        return value;
    }
    
    /**
     * Gets the next item from the the underlying result sequence;
     * automatically closes the sequence when it gets exhausted.
     */
    private Item fetchNext() {
        Item value = this.source.nextItem();
        if (value == null) {
            this.close();
            return null;
        }
        this.items.add(value);
        return value;
    }

    /**
     * Closes the {@link #source source result sequence},
     * and {@link #exhausted signals} that no more items will be accepted.
     */
    private void close() {
        this.exhausted = true;
        if (!this.closed) {
            // Before the source is dropped, what its iterator still yields is copied, so
            // getIterator works after close. A null iterator leaves savedItems null.
            Iterator<Item> libValue = this.source.getLibraryIterator();
            if (libValue != null) {
                this.savedItems = new ArrayList<Item>();
                while (libValue.hasNext()) {
                    this.savedItems.add(libValue.next());
                }
            }
            this.closed = true;
        }
        // Kept because source is nulled next and getItemType reads savedItemType once exhausted is
        // set.
        this.savedItemType = this.source.getProperties();
        this.source = null;
    }
    
    public Iterator<Item> getIterator() {
        ensureInitialized();
        if (this.closed) {
            if (this.savedItems != null ) {
                return this.savedItems.iterator();
            } else {
                return null;
            }
        } else {
            return this.source.getLibraryIterator();
        }
    }
    
    /**
     * Gets the number of items in this variable.
     *
     * @return number of items
     */
    public long getCount() {
        // Forces full evaluation, so the count covers all items, not just those fetched so far.
        this.materialize();
        return this.items.size();
    }
    
    public int getItemType() {
        if ( this.exhausted ) {
            return savedItemType;
        } else {
            ensureInitialized();
            return this.source.getProperties();
        }
    }
    
    public CachedVariableValue withSession(AbstractSession session)
    {
        // Materializing first means the copy never reads the source; it only holds items rebound
        // to the new session.
        this.materialize();
        try {
            CachedVariableValue dv = (CachedVariableValue)this.clone();
            ArrayList<Item> contentsCopy = new ArrayList<Item>(this.items.size());
            for (Item value : this.items) {
                contentsCopy.add(value.bindToSession(session));
            }
            dv.items = contentsCopy;
            if (this.savedItems != null) {
                dv.savedItems = new ArrayList<Item>(this.savedItems.size());
                for (Item value : this.savedItems) {
                    dv.savedItems.add(value.bindToSession(session));
                }
            }
            return dv;
        } catch (CloneNotSupportedException e) {
            throw new MinetraException(2, e);
        }
    }
    
    /**
     * Fetches and remembers all items from the underlying
     * source result sequence.
     */
    private void materialize() {
        // Items already fetched stay at the front, and the rest are appended in source order.
        if ( !this.exhausted ) {
            this.ensureInitialized();
            Item value;
            while ( (value = this.source.nextItem()) != null )
                this.items.add(value);
            this.close();
        }
    }                   
}
