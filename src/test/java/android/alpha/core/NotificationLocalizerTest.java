/*
 * Checks that the notification service's localizer finds strings by resource name, fills format
 * arguments and returns null for a name it cannot find.
 */
package android.alpha.core;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationLocalizerTest {
    @Test
    public void findsStringsByName() {
        NotificationService s = Robolectric.buildService(NotificationService.class).create().get();
        assertEquals("Wind", s.localizer.getString("android.core.al21"));
        assertEquals("From a to b", s.localizer.getString("android.core.period", "a", "b"));
        assertNull(s.localizer.getString("android.core.al2z"));
    }
}
