/*
 * Scans a view's state array linearly; an empty array returns false, and a null array throws on
 * iteration.
 */
package app.shape;

public final class ShapeState {
  private ShapeState() {
  }

  /**
   * True when the view state set holds state_checked.
   */
  public static boolean shouldDraw(int[] stateSet) {
    for (int state : stateSet) {
      if (state == android.R.attr.state_checked) {
        return true;
      }
    }
    return false;
  }
}
