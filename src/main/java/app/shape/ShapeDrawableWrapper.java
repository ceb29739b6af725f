/*
 * Paints a MaterialShapeDrawable only while ShapeState.shouldDraw accepts the current view state.
 * Bounds, alpha, color filter, tint and shape appearance pass straight to the inner drawable. The
 * inner drawable and the checked flag both live in ShapeDrawableState, which is returned as the
 * constant state. newDrawable and mutate both copy that state, so each copy gets its own inner
 * drawable and flag.
 */
package app.shape;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Delegates to a MaterialShapeDrawable and draws it only while the view state marks it checked.
 */
public class ShapeDrawableWrapper extends Drawable implements Shapeable, androidx.core.graphics.drawable.TintAwareDrawable {

  /**
   * Holds the inner drawable and the checked flag; mutate swaps it for a copy.
   */
  private ShapeDrawableState state;

  private ShapeDrawableWrapper(ShapeDrawableState shapeDrawableState) {
    this.state = shapeDrawableState;
  }

  @Override
  public ShapeDrawableWrapper mutate() {
    // Copies the shared state so later changes to this instance don't reach other drawables built
    // from the same constant state; the new inner drawable takes this wrapper's bounds.
    state = new ShapeDrawableState(state);
    state.drawable.setBounds(getBounds());
    return this;
  }

  @Override
  public void draw(Canvas canvas) {
    if (state.checked) {
      state.drawable.draw(canvas);
    }
  }

  @Override
  public ConstantState getConstantState() {
    return state;
  }

  @Override
  public int getOpacity() {
    return state.drawable.getOpacity();
  }

  @Override
  public boolean isStateful() {
    // Reporting stateful makes the view pass state changes to onStateChange, which is the only
    // place the checked flag is updated.
    return true;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // Keeps the inner bounds in step, because draw hands the canvas straight to the inner
    // drawable.
    state.drawable.setBounds(bounds);
  }

  @Override
  protected boolean onStateChange(int[] state) {
    boolean changed = super.onStateChange(state);
    // The state is forwarded first, so the inner drawable's state-dependent look stays current
    // even when the checked flag does not change.
    if (this.state.drawable.setState(state)) {
      changed = true;
    }

    boolean checked = ShapeState.shouldDraw(state);

    // Returning true when the flag flips asks for a redraw; for example, going from unchecked to
    // checked makes draw start painting.
    if (this.state.checked != checked) {
      this.state.checked = checked;
      return true;

    }
    return changed;

  }

  @Override
  public void setAlpha(int alpha) {
    state.drawable.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    state.drawable.setColorFilter(colorFilter);
  }

  @Override
  public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearance) {
    state.drawable.setShapeAppearanceModel(shapeAppearance);
  }

  @Override
  public ShapeAppearanceModel getShapeAppearanceModel() {
    return state.drawable.getShapeAppearanceModel();
  }

  @Override
  public void setTint(int color) {
    state.drawable.setTint(color);
  }

  @Override
  public void setTintList(ColorStateList colorStateList) {
    state.drawable.setTintList(colorStateList);
  }

  @Override
  public void setTintMode(PorterDuff.Mode tintMode) {
    state.drawable.setTintMode(tintMode);
  }

  public ShapeDrawableWrapper(ShapeAppearanceModel shapeAppearance) {
    this(new ShapeDrawableState(new MaterialShapeDrawable(shapeAppearance)));
  }

  static final class ShapeDrawableState extends ConstantState {

    MaterialShapeDrawable drawable;
    boolean checked;

    public ShapeDrawableState(ShapeDrawableState shapeDrawableState) {
      // Clones the inner drawable through its constant state and mutates the clone, so the two
      // wrappers never share it or its state.
      this.drawable = (MaterialShapeDrawable) shapeDrawableState.drawable.getConstantState().newDrawable().mutate();
      this.checked = shapeDrawableState.checked;
    }

    @Override
    public ShapeDrawableWrapper newDrawable() {
      return new ShapeDrawableWrapper(new ShapeDrawableState(this));
    }

    @Override
    public int getChangingConfigurations() {
      // 0 means no configuration change marks this state as needing to be reloaded.
      return 0;
    }

    public ShapeDrawableState(MaterialShapeDrawable shapeAppearanceModel) {
      this.drawable = shapeAppearanceModel;
      // A new wrapper starts unchecked and draws nothing until a state change sets the flag.
      this.checked = false;
    }

  }

}
