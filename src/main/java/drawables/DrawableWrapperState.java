/*
 * Shared constant state for a tinting drawable wrapper. It holds configuration flags, the wrapped
 * drawable's constant state and the tint list and mode, and it creates new TintDrawable instances
 * bound to itself. The copy constructor takes over these fields, and a null source leaves the
 * defaults.
 */
package drawables;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

final class DrawableWrapperState extends Drawable.ConstantState {
    int flags;
    Drawable.ConstantState wrappedState;
    ColorStateList tintList = null;
    PorterDuff.Mode tintMode = TintDefaults.DEFAULT_TINT_MODE;

    DrawableWrapperState(DrawableWrapperState state) {
        if (state != null) {
            this.flags = state.flags;
            this.wrappedState = state.wrappedState;
            this.tintList = state.tintList;
            this.tintMode = state.tintMode;
        }
    }

    boolean hasWrappedState() {
        return wrappedState != null;
    }

    @Override
    public int getChangingConfigurations() {
        int n = this.flags;
        Drawable.ConstantState constantState = this.wrappedState;
        // Merges its own flags with the wrapped state's, for example 0x1 and 0x4 give 0x5; with no
        // wrapped state only its own flags count.
        return n | (constantState != null ? constantState.getChangingConfigurations() : 0);
    }

    @Override
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources resources) {
        return new TintDrawable(this, resources);
    }
}
