/*
 * Checks under Robolectric that SnackbarShiftBehavior follows only Snackbar layouts and lifts its
 * child by the part of the snackbar still on screen.
 */
package android.alpha.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnackbarShiftBehaviorTest {

    @Test
    public void followsOnlySnackbarsAndLiftsTheChildByTheirVisibleHeight() {
        final SnackbarShiftBehavior behavior = new SnackbarShiftBehavior(null, null);
        final View child = new View(RuntimeEnvironment.getApplication());
        final Snackbar.SnackbarLayout snackbar = mock(Snackbar.SnackbarLayout.class);
        // A Mockito mock: getHeight is stubbed to 48, and getTranslationY returns 0f until it is
        // stubbed below.
        when(snackbar.getHeight()).thenReturn(48);

        assertTrue(behavior.layoutDependsOn(null, child, snackbar));
        assertFalse(behavior.layoutDependsOn(null, child, child));

        assertTrue(behavior.onDependentViewChanged(null, child, snackbar));
        // The expected lift is translationY minus height, never above zero: 0 - 48 = -48, 20 - 48
        // = -28, and 60 - 48 = 12, which is held at 0 once the snackbar has slid past its own
        // height.
        assertEquals(-48f, child.getTranslationY(), 0f);
        when(snackbar.getTranslationY()).thenReturn(20f);
        behavior.onDependentViewChanged(null, child, snackbar);
        assertEquals(-28f, child.getTranslationY(), 0f);
        when(snackbar.getTranslationY()).thenReturn(60f);
        behavior.onDependentViewChanged(null, child, snackbar);
        assertEquals(0f, child.getTranslationY(), 0f);
    }
}
