/*
 * Drives TranslateServerService over its loopback TCP port, sending one JSON line per connection
 * and reading one JSON line back. The tests cover the foreground notification, reading and saving
 * the pair, translation and error replies. Each test builds its own service and destroys it
 * afterwards, so the port is free for the next test. The server binds on a pool thread, so ask
 * keeps retrying the connection until it is accepted.
 */
package io.github.elralix.kbtranslate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TranslateServerServiceTest {

    /**
     * Only create() runs, so the listening socket and the foreground notification must both come
     * from onCreate.
     */
    private final ServiceController<TranslateServerService> service =
            Robolectric.buildService(TranslateServerService.class).create();

    /**
     * Releases the port so the next test's service can bind it again.
     */
    @After
    public void freePort() { service.destroy(); }

    /** Sends one line, reads one line; retries while the pool thread binds the socket. */
    private static JSONObject ask(String line) throws Exception {
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), TranslateServerService.PORT)) {
                // The newline ends the request; the reply is read only up to its first newline.
                s.getOutputStream().write((line + "\n").getBytes(UTF_8));
                return new JSONObject(new BufferedReader(
                        new InputStreamReader(s.getInputStream(), UTF_8)).readLine());
            } catch (ConnectException e) {
                // That makes up to 51 attempts 100 ms apart, about five seconds, before the last
                // ConnectException is rethrown.
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void startPostsNotificationServesGetConfigAndDestroyCloses() throws Exception {
        assertEquals("kb_offline_translate_ch",
                shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        JSONObject config = ask("{\"action\":\"getConfig\"}");
        assertEquals("bn/en", config.getString("source") + "/" + config.getString("target"));
        assertTrue(config.getJSONArray("downloaded").toString().contains("\"bn\""));
        service.destroy();
        // Once the service is destroyed its socket is closed, so a new connection is refused.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(),
                TranslateServerService.PORT).close());
    }

    @Test
    public void setConfigThenSwapSavesThePair() throws Exception {
        // Only source is sent, so target keeps its default en; swap then turns es/en into en/es.
        assertEquals("es", ask("{\"action\":\"setConfig\",\"source\":\"es\"}").getString("source"));
        JSONObject swapped = ask("{\"action\":\"swap\"}");
        assertEquals("en/es", swapped.getString("source") + "/" + swapped.getString("target"));
    }

    @Test
    public void translatesWithAndWithoutAction() throws Exception {
        // With no action the request is treated as translate, using the default bn to en pair.
        assertEquals("book", ask("{\"text\":\"বই\"}").getString("translated"));
        assertEquals("জল", ask("{\"action\":\"translate\",\"text\":\"water\",\"source\":\"en\","
                + "\"target\":\"bn\"}").getString("translated"));
    }

    @Test
    public void errorsForNoTextAndMissingModel() throws Exception {
        assertEquals("No text", ask("{\"action\":\"translate\",\"text\":\" \"}").getString("error"));
        // fr has no stub word list, so translation fails and the message comes back in the error
        // field.
        assertTrue(ask("{\"text\":\"hi\",\"target\":\"fr\"}").getString("error")
                .contains("fr is not downloaded"));
    }
}
