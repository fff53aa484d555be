/*
 * Puts a document filter between a result sequence and its consumer. The wrapper is used only when
 * the evaluation state has such a filter. It pulls items from the source in batches, wraps each
 * one so the filter can see its value and its owning document or library node, hands the batch to
 * the state's filterSequence, and then returns the surviving values one by one before it reads the
 * next batch.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class BufferedSequence extends ResultSequence {

    private BufferedSequence(XQueryStackTraceElementImpl info, XQueryContext context, ResultSequence result) {
        super(info, context);
        source = result;
    }

    /**
     * Without an active document filter the source comes back unchanged, so buffering is only paid
     * for when something will be filtered.
     */
    static public ResultSequence wrap(ResultSequence result, XQueryContext context, XQueryStackTraceElementImpl info) {
        QueryState staticContext = context.getEvalState();
        if (staticContext.hasDocumentFilter()) {
            return new BufferedSequence(info, context, result);
        }
        else {
            return result;
        }
    }

    @Override
    public Item nextItem() {
        // A batch that filters down to nothing does not end the sequence; the loop refills until
        // the source is exhausted and the last batch is used up.
        for (;;) {
          if (filterIterator.hasNext()) {
              Item next = FilterItem.getValue(filterIterator.next());
              if (next != null) {
                  return next;
              }
          }
          else {
              // exhausted is set only inside fillBuffer, so the final partial batch is still
              // delivered before null is returned.
              if (exhausted) {
                  return null;
              }
              fillBuffer();
          }
        }
    }

    private void fillBuffer() {
        QueryState staticContext = context.getEvalState();
        int sizeHint = staticContext.getDocumentFilterSizeHint();
        List<FilterItem> sequence = new ArrayList<FilterItem>();
        // A size hint of zero or less means no limit, and the whole source becomes one batch. With
        // a hint of 100 and 250 items, the batches hold 100, 100 and 50, and the third sets
        // exhausted.
        for (int i = 0; sizeHint <= 0 || i < sizeHint; i++) {
            Item value = source.nextItem();
            if (value == null) {
                exhausted = true;
                break;
            }
            sequence.add(new FilterItem(value));
        }
        filterIterator = staticContext.filterSequence(sequence).iterator();
    }

    @Override
    public int getSizeHint() {
        // Forwards the source's hint, so items removed by the filter are not reflected in it.
        return source.getSizeHint();
    }

    private final static class FilterItem implements MinetraXQueryFilterIf.Item {

        private FilterItem(Item value) {
            this.value = value;
        }

        public MinetraXQueryValueIf getFilterValue() {
            return value;
        }

        /**
         * A node with no document is cast to LibraryNode and stands in for itself.
         */
        public MinetraLibraryChildIf getLibraryChild() {
            StoredNode node = value.getNode();
            StoredDocument doc = node.getDocument();
            if (doc == null) {
                return (LibraryNode)node;
            }
            else {
                return doc;
            }
        }

        private static Item getValue(FilterItem item) {
            return item.value;
        }

        private final Item value;
    }

    private final ResultSequence source;

    /**
     * Starts empty, so the first nextItem call goes straight to fillBuffer.
     */
    private Iterator<FilterItem> filterIterator = Collections.<FilterItem>emptySet().iterator();
    private boolean exhausted;
}
