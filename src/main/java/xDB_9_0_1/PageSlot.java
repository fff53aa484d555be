/*
 * A SlotReference to one slot of a page, adding nothing to it.
 */
package xDB_9_0_1;

public class PageSlot extends SlotReference {
   public PageSlot(Page page, int slot) {
      super(page, slot);
   }
}
