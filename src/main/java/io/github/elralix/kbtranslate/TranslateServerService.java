/*
 * Runs a loopback-only TCP server, kept in the foreground, that offers the same configuration and
 * translation operations as TranslateProvider over a line-based JSON protocol. One pool thread
 * accepts connections and hands each socket to another pool thread, which reads a single request
 * line, writes at most one JSON reply line and closes the connection. Languages are stored in
 * TranslateProvider's preferences file, so both front ends share settings, while translators sit
 * in this class's own static cache. The running flag ties startServer to onDestroy: it prevents a
 * second listener and ends the accept loop.
 */
package io.github.elralix.kbtranslate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TCP on 127.0.0.1:47821.
 * Reads one JSON per line, writes one JSON per line.
 *   {"text":"hi","source":"en","target":"bn"}    -> translate
 *   {"action":"getConfig"}                        -> {"source":"bn","target":"en","downloaded":[...]}
 *   {"action":"setConfig","source":"en","target":"bn"}
 *   {"action":"swap"}
 *   {"action":"translate","text":"...","source":"en","target":"bn"}
 */
public class TranslateServerService extends Service {

    /**
     * If the port is already bound, the ServerSocket constructor fails, running is cleared and no
     * server is listening.
     */
    public static final int PORT = 47821;
    private static final String CHANNEL_ID = "kb_offline_translate_ch";

    private ServerSocket serverSocket;
    /**
     * Volatile because it is written on the main thread and by the listener thread and read by the
     * accept loop; it also keeps startServer from opening a second listener.
     */
    private volatile boolean running = false;
    /**
     * Cached pool: the accept loop occupies one thread for as long as it runs and each client gets
     * a thread of its own.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Static and separate from TranslateProvider's cache, but keyed the same "src->tgt" way.
     */
    private static final ConcurrentHashMap<String, Translator> CACHE = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        startServer();
        // Errors while posting the notification are swallowed, so the listener started just above
        // keeps running either way.
        try { startForegroundNotification(); } catch (Throwable ignored) {}
    }

    private void startForegroundNotification() {
        // IMPORTANCE_MIN keeps the ongoing notification as unobtrusive as possible; creating a
        // channel that already exists does nothing.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Offline Translate Service",
                NotificationManager.IMPORTANCE_MIN);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);

        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("KB Offline Translate")
                .setContentText("Offline translation engine ready")
                .setSmallIcon(android.R.drawable.ic_menu_edit)
                .setOngoing(true)
                .build();
        // 1001 is the notification id the system ties to this foreground service.
        startForeground(1001, n);
    }

    private void startServer() {
        // Called from both onCreate and onStartCommand; the flag turns the second call into a
        // no-op while the listener is up.
        if (running) return;
        running = true;
        pool.execute(() -> {
            try {
                // Bound to the loopback address, so only processes on the same device can connect;
                // up to 16 pending connections are queued.
                serverSocket = new ServerSocket(PORT, 16, InetAddress.getLoopbackAddress());
                while (running) {
                    Socket s = serverSocket.accept();
                    // Each client runs on its own pool thread, so a slow translation does not hold
                    // up accepting the next connection.
                    pool.execute(() -> handleClient(s));
                }
            } catch (Exception e) {
                // Reached when binding fails or when onDestroy closes the socket and accept
                // throws; clearing running lets a later startServer call try again.
                running = false;
            }
        });
    }

    /**
     * Handles exactly one request per connection, and the finally block closes the socket on every
     * path.
     */
    private void handleClient(Socket s) {
        try (BufferedReader in = new BufferedReader(
                     new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             OutputStream out = s.getOutputStream()) {

            String line = in.readLine();
            // An empty first line or immediate end of stream closes the connection with no reply.
            if (line == null || line.trim().isEmpty()) return;

            JSONObject req;
            try {
                // Malformed JSON gets a single {"error":"Bad JSON: ..."} line, and then the
                // connection closes.
                req = new JSONObject(line);
            } catch (org.json.JSONException e) {
                out.write((new JSONObject().put("error", "Bad JSON: " + e.getMessage())
                        + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            // A request without an action is treated as translate, so a bare {"text":"hi"} works;
            // an unrecognized action matches no branch and is answered with {}.
            String action = req.optString("action", "translate");
            SharedPreferences prefs =
                    getSharedPreferences(TranslateProvider.PREFS_NAME, MODE_PRIVATE);
            JSONObject resp = new JSONObject();

            if ("getConfig".equals(action)) {
                resp.put("source", prefs.getString(TranslateProvider.KEY_SOURCE, "bn"));
                resp.put("target", prefs.getString(TranslateProvider.KEY_TARGET, "en"));

                JSONArray downloaded = new JSONArray();
                // Waits up to 4 seconds for the model list; on timeout or error "downloaded" is
                // sent as an empty array.
                try {
                    java.util.Set<TranslateRemoteModel> models =
                            Tasks.await(RemoteModelManager.getInstance()
                                    .getDownloadedModels(TranslateRemoteModel.class),
                                    4, TimeUnit.SECONDS);
                    for (TranslateRemoteModel m : models) downloaded.put(m.getLanguage());
                } catch (Exception ignored) {}
                resp.put("downloaded", downloaded);
            } else if ("setConfig".equals(action)) {
                // An absent key or an empty string leaves that language unchanged; apply updates
                // memory at once, so the reads below return the new values.
                String src = req.optString("source", "");
                String tgt = req.optString("target", "");
                SharedPreferences.Editor ed = prefs.edit();
                if (!src.isEmpty()) ed.putString(TranslateProvider.KEY_SOURCE, src);
                if (!tgt.isEmpty()) ed.putString(TranslateProvider.KEY_TARGET, tgt);
                ed.apply();
                resp.put("source", prefs.getString(TranslateProvider.KEY_SOURCE, "bn"));
                resp.put("target", prefs.getString(TranslateProvider.KEY_TARGET, "en"));
            } else if ("swap".equals(action)) {
                // Both values are read before writing, so the stored pair is exchanged rather than
                // one side copied over the other.
                String src = prefs.getString(TranslateProvider.KEY_SOURCE, "bn");
                String tgt = prefs.getString(TranslateProvider.KEY_TARGET, "en");
                prefs.edit().putString(TranslateProvider.KEY_SOURCE, tgt)
                        .putString(TranslateProvider.KEY_TARGET, src).apply();
                resp.put("source", tgt);
                resp.put("target", src);
            } else if ("translate".equals(action)) {
                String text = req.optString("text", "");
                // optString falls back to the stored language only when the key is absent, so a
                // request can set its languages for this call without touching preferences.
                String src = req.optString("source",
                        prefs.getString(TranslateProvider.KEY_SOURCE, "bn"));
                String tgt = req.optString("target",
                        prefs.getString(TranslateProvider.KEY_TARGET, "en"));
                if (text.trim().isEmpty()) {
                    resp.put("error", "No text");
                } else {
                    try {
                        // The same lookup-or-create step as
                        // TranslateProvider.getOrCreateTranslator, done against this class's
                        // cache.
                        String key = src + "->" + tgt;
                        Translator translator = CACHE.get(key);
                        if (translator == null) {
                            TranslatorOptions opts = new TranslatorOptions.Builder()
                                    .setSourceLanguage(src).setTargetLanguage(tgt).build();
                            translator = Translation.getClient(opts);
                            CACHE.put(key, translator);
                        }
                        // Blocks this client's pool thread for up to 10 seconds; a timeout becomes
                        // the error reply below.
                        String result = Tasks.await(translator.translate(text),
                                10, TimeUnit.SECONDS);
                        // The success reply carries only "translated", without echoing source and
                        // target as the provider's does.
                        resp.put("translated", result);
                    } catch (Exception e) {
                        resp.put("error", "Model missing or error (" + src + "->" + tgt + "): " +
                                (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
                    }
                }
            }

            // Each reply is one JSON object ended by a newline, matching the one-line request
            // framing.
            out.write((resp.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ignored) {
        } finally {
            // Also runs after early returns and after I/O errors, which are swallowed without
            // sending any reply.
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before closing the socket: close makes the blocked accept throw, and
        // the loop then stops instead of waiting for another client.
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Binding is not supported; clients reach this service through the TCP socket.
     */
    @Nullable @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * START_STICKY asks the system to recreate the service if it is killed; startServer does
     * nothing while a listener is already running.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startServer();
        return START_STICKY;
    }
}
