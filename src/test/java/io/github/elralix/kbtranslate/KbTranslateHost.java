package io.github.elralix.kbtranslate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: launches MainActivity, starts the service that it
 * asked for and keeps it serving on 127.0.0.1:47821 for -Dserve.seconds (60 by default).
 * Run: mvn test -Dtest=KbTranslateHost -Dserve.seconds=300
 */
@RunWith(RobolectricTestRunner.class)
public class KbTranslateHost {

    @Test
    public void serve() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TranslateServerService.class, started).create().startCommand(0, 1);
        System.out.println("Serving on 127.0.0.1:" + TranslateServerService.PORT);
        Thread.sleep(Long.getLong("serve.seconds", 60) * 1000);
    }
}
