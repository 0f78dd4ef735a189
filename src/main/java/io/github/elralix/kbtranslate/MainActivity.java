/*
 * Launching the app starts TranslateServerService as a foreground service and then closes the
 * activity at once, so no screen stays up.
 */
package io.github.elralix.kbtranslate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Launcher: starts the translation server service, shows nothing. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, TranslateServerService.class));
        finish();
    }
}
