package com.google.mlkit.nl.translate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for ML Kit's downloaded translate models: one word list between each language and
 * English, read from mlkit-word-lists.txt on the class path. English needs no list.
 */
public final class WordLists {

    /** language -> (English word -> word), and language -> (word -> English word). */
    static final Map<String, Map<String, String>> FROM_ENGLISH = new HashMap<>();
    static final Map<String, Map<String, String>> TO_ENGLISH = new HashMap<>();

    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WordLists.class.getResourceAsStream("/mlkit-word-lists.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length != 3 || line.startsWith("#")) continue;
                FROM_ENGLISH.computeIfAbsent(f[0], k -> new HashMap<>()).put(f[1], f[2]);
                TO_ENGLISH.computeIfAbsent(f[0], k -> new HashMap<>()).put(f[2], f[1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException("mlkit-word-lists.txt unreadable", e);
        }
    }

    private WordLists() {}

    /** Languages whose model counts as downloaded: English and each one with a list. */
    public static Set<String> downloaded() {
        Set<String> langs = new java.util.TreeSet<>(FROM_ENGLISH.keySet());
        langs.add("en");
        return langs;
    }
}
