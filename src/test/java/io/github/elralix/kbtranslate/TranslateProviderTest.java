/*
 * Exercises TranslateProvider through the content resolver's call interface: reading and saving
 * the language pair, swapping it, translating, and the error bundles. Each call runs on a separate
 * thread and waits for its Bundle. Later calls in a test rely on the pair saved by earlier ones,
 * and the expected words come from the stub word lists.
 */
package io.github.elralix.kbtranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class TranslateProviderTest {

    /** Calls the provider by its authority from another thread, as a binder thread would. */
    private static Bundle call(String method, String arg, Bundle extras) throws Exception {
        // get() blocks until the provider returns and rethrows any exception it threw, wrapped in
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(() ->
                RuntimeEnvironment.getApplication().getContentResolver().call(
                        Uri.parse("content://" + TranslateProvider.AUTHORITY), method, arg, extras)).get();
    }

    private static Bundle extras(String... pairs) {
        Bundle b = new Bundle();
        // Arguments are key and value in turn; an odd count indexes past the end and throws.
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        return b;
    }

    @Test
    public void getConfigGivesDefaultsAndDownloadedLanguages() throws Exception {
        // With nothing saved yet, the provider is expected to give bn to en, and bn must have a
        // word list.
        Bundle out = call("getConfig", null, null);
        assertEquals("bn", out.getString("source"));
        assertEquals("en", out.getString("target"));
        assertTrue(out.getStringArrayList("downloaded").contains("bn"));
    }

    @Test
    public void setConfigThenSwapSavesThePair() throws Exception {
        Bundle set = call("setConfig", null, extras("source", "en", "target", "es"));
        assertEquals("en/es", set.getString("source") + "/" + set.getString("target"));
        Bundle swapped = call("swap", null, null);
        assertEquals("es/en", swapped.getString("source") + "/" + swapped.getString("target"));
        Bundle config = call("getConfig", null, null);
        assertEquals("es/en", config.getString("source") + "/" + config.getString("target"));
    }

    @Test
    public void translateTakesExtrasOrArgWithTheSavedPair() throws Exception {
        // Only target is given, so source comes from the default bn; the stub maps each word
        // through English to Spanish.
        assertEquals("hola amigo",
                call("translate", null, extras("text", "হ্যালো বন্ধু", "target", "es")).getString("translated"));
        call("setConfig", null, extras("source", "en", "target", "bn"));
        // Here the text comes from arg and the pair from the config just saved; the "!" passes
        // through because the stub replaces only runs of letters and marks.
        assertEquals("ভালো বই!", call("translate", "Good book!", null).getString("translated"));
    }

    @Test
    public void errorsForEmptyTextMissingModelAndUnknownMethod() throws Exception {
        assertTrue(call("translate", null, extras("text", " ")).containsKey("error"));
        // fr has no word list, so the stub reports its model as not downloaded and that message
        // reaches the error value.
        assertTrue(call("translate", "hello", extras("text", "hello", "source", "fr"))
                .getString("error").contains("fr is not downloaded"));
        assertEquals("Unknown method: nope", call("nope", null, null).getString("error"));
    }
}
