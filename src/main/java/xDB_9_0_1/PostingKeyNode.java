/*
 * Represents a posting node that is a leaf holding key values, with no parent, children or
 * siblings. of wraps one key in a singleton list and sets mode to -1, while the public constructor
 * takes a key list and uses mode 0. getFtIndex reports that mode.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.CompositePostingNode;

import java.util.Collections;
import java.util.List;

public class PostingKeyNode implements PostingNode {
  final private List<?> values;
  final private int mode;

  public static PostingNode of(Object key) {
    return new PostingKeyNode(key);
  }

  public PostingKeyNode(List<?> keys) {
    this.mode = 0;
    this.values = keys;
  }

  private PostingKeyNode(Object key) {
    this.mode = -1;
    this.values = Collections.singletonList(key);
  }

  public List<CompositePostingNode> getChildren() {
    return null;
  }

  public CompositePostingNode getParent() {
    return null;
  }

  public CompositePostingNode getNextSibling() {
    return null;
  }

  public int getComponentIndex() {
    return 0;
  }

  public List<?> getValues() {
    return this.values;
  }

  public boolean isLeaf() {
    return true;
  }

  public int getFtIndex() {
    return mode;
  }

  public int getComponentCount() {
    return 1;
  }

  @Override
  public String toString() {
    // The list prints its own brackets as well, so keys [a, b] print as [[a, b]].
    return "[" + values.toString() + "]";
  }

  public int getChildNumber() {
    return -1;
  }
}
