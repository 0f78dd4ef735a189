/*
 * Checks under Robolectric that creating MainActivity asks for TranslateServerService to be
 * started.
 */
package io.github.elralix.kbtranslate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsTheServerService() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records started-service intents instead of running them, so the test takes
        // the next queued intent and compares its component class name.
        assertEquals(TranslateServerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }
}
