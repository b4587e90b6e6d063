/*
 * Supplies a FocusTraversalPolicy that moves focus through a fixed list of components in list
 * order, ignoring focusCycleRoot.
 */
package ua.minevan;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

/**
 * Focus helpers of the provider's dialogs.
 */
class DialogFocusHelper {

  /**
   * Tab order that follows the given vector, wrapping at both ends.
   */
  static class FocusOrderPolicy extends FocusTraversalPolicy {
    Vector<Component> order;

    FocusOrderPolicy(Vector<Component> order) {
      // The list is copied, so later changes to the caller's vector leave the tab order as it was.
      this.order = new Vector<Component>(order);
    }

    public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
      // From the last index, size-1 plus 1 modulo size gives 0, which wraps to the first
      // component; a component not in the list gives -1 + 1, also the first.
      return order.get((order.indexOf(aComponent) + 1) % order.size());
    }

    public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
      int idx = order.indexOf(aComponent) - 1;
      // Before the first component, or for one not in the list, idx is negative, so focus wraps to
      // the last component.
      return order.get(idx < 0 ? order.size() - 1 : idx);
    }

    public Component getDefaultComponent(Container focusCycleRoot) {
      // The list must not be empty; get(0) on an empty vector throws.
      return order.get(0);
    }

    public Component getLastComponent(Container focusCycleRoot) {
      return order.lastElement();
    }

    public Component getFirstComponent(Container focusCycleRoot) {
      return order.get(0);
    }
  }
}
