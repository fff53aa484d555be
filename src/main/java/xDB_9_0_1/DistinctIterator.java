package xDB_9_0_1;

import com.google.common.collect.Sets;

import java.util.HashSet;

/**
 * Class for the distinct operator.
 * Returns the values of the source sequence, skipping every value whose node was already returned.
 */
public class DistinctIterator extends ResultSequence {

  private final HashSet<StoredNode> seen = Sets.newHashSet();

  private ResultSequence source;

  public DistinctIterator(XQueryStackTraceElementImpl info, XQueryContext context, ResultSequence result) {
    super(info, context);
    source = result;
  }

  @Override
  public Item nextItem() {
    // iterate over all input values
    for (;;) {
      Item value = source.nextItem();
      if (value == null) {
        break;
      }

      // check if one of the earlier values is equivalent to this one
      if (seen.add(value.getNode())) {
        return value;
      }
    }
    // The set is cleared at the end of the source, so a later pass starts empty.
    seen.clear();
    return null;
  }

  @Override
  public int getProperties() {
    int out = 0;
    out |= 1;
    out |= source.getProperties();
    return out;
  }
}
