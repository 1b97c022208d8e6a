/*
 * A CoordinatorLayout behavior that keeps its view clear of snackbars. The layout asks
 * layoutDependsOn about each sibling, then calls onDependentViewChanged for every snackbar
 * whenever it moves or resizes, and that call lifts the view by the part of the snackbar that is
 * on screen.
 */
package android.alpha.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Moves the view up so that it stays above a shown snackbar.
 */
@SuppressWarnings("unused")
public class SnackbarShiftBehavior extends CoordinatorLayout.Behavior<View> {

    @SuppressWarnings("UnusedParameters") // It has to be here or else when the behavior is created from XML it will crash.
    public SnackbarShiftBehavior(Context context, AttributeSet attrs) {
        super();
    }

    // Only snackbars are followed.
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Snackbar.SnackbarLayout is the view that the Material library places in the
        // CoordinatorLayout for a shown snackbar.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    // Shifts the view by the visible height of the snackbar.
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Worked example: a 48 px snackbar at rest (translation 0) lifts the view by 48 px. While
        // it slides in at translation 20, the view lifts by 28. Math.min never lets the view move
        // below its own place.
        child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
        // Returning true tells the layout that the child's position changed.
        return true;
    }
}
