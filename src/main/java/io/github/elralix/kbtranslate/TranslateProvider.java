/*
 * Exposes the shared language settings and on-device ML Kit translation to other apps through
 * ContentProvider.call, which dispatches on the method name: getConfig, setConfig, swap or
 * translate. Language codes live in a private SharedPreferences file whose name and keys are
 * public constants, and TranslateServerService opens the same file through them, so both front
 * ends see one set of settings. Translators are built lazily for each source/target pair and kept
 * in a static cache. Every result comes back as a Bundle, and failures are reported under an
 * "error" key instead of being thrown.
 */
package io.github.elralix.kbtranslate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TranslateProvider extends ContentProvider {

    /**
     * Authority other components can use to address this provider; nothing in this class reads it.
     */
    public static final String AUTHORITY = "io.github.exampledev.kbtranslate.provider";
    /**
     * TranslateServerService references these constants directly, so renaming the file or a key
     * here changes where both components read and write.
     */
    public static final String PREFS_NAME = "kb_translate_prefs";
    public static final String KEY_SOURCE = "source_lang";
    public static final String KEY_TARGET = "target_lang";

    /**
     * Keyed as "src->tgt", e.g. "bn->en"; static, so a translator built in one call is reused by
     * later calls and is never evicted here.
     */
    private static final ConcurrentHashMap<String, Translator> TRANSLATOR_CACHE = new ConcurrentHashMap<>();

    /**
     * Nothing to set up: preferences and translators are created on demand inside call.
     */
    @Override
    public boolean onCreate() { return true; }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Without a context there are no preferences to read, so an error Bundle is returned
        // instead of throwing to the caller.
        Context ctx = getContext();
        if (ctx == null) {
            Bundle err = new Bundle();
            err.putString("error", "Provider context null");
            return err;
        }

        SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Bundle out = new Bundle();

        // Unset preferences default to source "bn" and target "en"; the same defaults are repeated
        // in every branch and in the service.
        if ("getConfig".equals(method)) {
            out.putString("source", prefs.getString(KEY_SOURCE, "bn"));
            out.putString("target", prefs.getString(KEY_TARGET, "en"));
            // Blocks for up to 5 seconds while ML Kit lists downloaded models.
            out.putStringArrayList("downloaded", getDownloadedLanguages());
            return out;
        }

        // Only non-null extras overwrite a key, so a caller can change just one side; apply
        // updates the in-memory values at once, so the reads just below already return the new
        // pair.
        if ("setConfig".equals(method) && extras != null) {
            String s = extras.getString("source");
            String t = extras.getString("target");
            SharedPreferences.Editor ed = prefs.edit();
            if (s != null) ed.putString(KEY_SOURCE, s);
            if (t != null) ed.putString(KEY_TARGET, t);
            ed.apply();
            out.putString("source", prefs.getString(KEY_SOURCE, "bn"));
            out.putString("target", prefs.getString(KEY_TARGET, "en"));
            return out;
        }

        // Both values are read before writing, so the pair is exchanged rather than copied, e.g.
        // bn/en becomes en/bn; the reply is built from the local copies.
        if ("swap".equals(method)) {
            String s = prefs.getString(KEY_SOURCE, "bn");
            String t = prefs.getString(KEY_TARGET, "en");
            prefs.edit().putString(KEY_SOURCE, t).putString(KEY_TARGET, s).apply();
            out.putString("source", t);
            out.putString("target", s);
            return out;
        }

        if ("translate".equals(method)) {
            // The "text" extra takes priority over arg; whitespace-only text is rejected before
            // any model work.
            String text = extras != null && extras.getString("text") != null
                    ? extras.getString("text") : arg;
            if (text == null || text.trim().isEmpty()) {
                out.putString("error", "No text to translate");
                return out;
            }
            // Per-call source/target extras override the stored languages for this request only,
            // without changing preferences.
            String src = (extras != null && extras.getString("source") != null)
                    ? extras.getString("source") : prefs.getString(KEY_SOURCE, "bn");
            String tgt = (extras != null && extras.getString("target") != null)
                    ? extras.getString("target") : prefs.getString(KEY_TARGET, "en");

            try {
                Translator translator = getOrCreateTranslator(src, tgt);
                // Blocks the calling thread for up to 10 seconds; a timeout raises
                // TimeoutException and lands in the catch below.
                String result = Tasks.await(translator.translate(text), 10, TimeUnit.SECONDS);
                out.putString("translated", result);
                out.putString("source", src);
                out.putString("target", tgt);
            } catch (Exception e) {
                // Tasks.await wraps task failures in ExecutionException, so the cause's message is
                // preferred; when no message exists the exception's toString is used.
                String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                out.putString("error", "Translate failed (" + src + "->" + tgt + "): " +
                        (msg != null ? msg : e.toString()));
            }
            return out;
        }

        out.putString("error", "Unknown method: " + method);
        return out;
    }

    /**
     * Builds an ML Kit client for the pair on first use and returns the cached one afterwards; the
     * key format matches the service's cache, though the two maps are separate.
     */
    private Translator getOrCreateTranslator(String src, String tgt) {
        String key = src + "->" + tgt;
        Translator t = TRANSLATOR_CACHE.get(key);
        if (t != null) return t;
        TranslatorOptions opts = new TranslatorOptions.Builder()
                .setSourceLanguage(src)
                .setTargetLanguage(tgt)
                .build();
        t = Translation.getClient(opts);
        TRANSLATOR_CACHE.put(key, t);
        return t;
    }

    /**
     * Any exception, including the 5-second timeout, is swallowed, so callers get an empty list
     * instead of an error.
     */
    private ArrayList<String> getDownloadedLanguages() {
        ArrayList<String> list = new ArrayList<>();
        try {
            RemoteModelManager mgr = RemoteModelManager.getInstance();
            java.util.Set<TranslateRemoteModel> models =
                    Tasks.await(mgr.getDownloadedModels(TranslateRemoteModel.class), 5, TimeUnit.SECONDS);
            for (TranslateRemoteModel m : models) list.add(m.getLanguage());
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * The data-access operations are inert: queries and type lookups return null and writes report
     * zero rows, leaving call as the only working entry point.
     */
    @Nullable @Override public Cursor query(@NonNull Uri u, @Nullable String[] p, @Nullable String s,
                                            @Nullable String[] a, @Nullable String so) { return null; }
    @Nullable @Override public String getType(@NonNull Uri u) { return null; }
    @Nullable @Override public Uri insert(@NonNull Uri u, @Nullable ContentValues v) { return null; }
    @Override public int delete(@NonNull Uri u, @Nullable String s, @Nullable String[] a) { return 0; }
    @Override public int update(@NonNull Uri u, @Nullable ContentValues v, @Nullable String s,
                                @Nullable String[] a) { return 0; }
}
