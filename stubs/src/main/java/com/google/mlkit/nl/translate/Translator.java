package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ML Kit's on-device translator: translates word by word, source -> English -> target,
 * through the word lists of WordLists. A word with no entry stays as it is.
 */
public class Translator {

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+");

    private final String source;
    private final String target;

    Translator(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public Task<String> translate(String text) {
        Set<String> downloaded = WordLists.downloaded();
        for (String lang : new String[] { source, target }) {
            if (!downloaded.contains(lang)) {
                return Tasks.forException(new IllegalStateException(
                        "Translation model for " + lang + " is not downloaded"));
            }
        }
        Matcher m = WORD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String english = lookUp(WordLists.TO_ENGLISH.get(source), m.group());
            m.appendReplacement(out, Matcher.quoteReplacement(
                    lookUp(WordLists.FROM_ENGLISH.get(target), english)));
        }
        m.appendTail(out);
        return Tasks.forResult(out.toString());
    }

    /** The word's entry in the list, or the word itself (English has no list). */
    private static String lookUp(Map<String, String> list, String word) {
        if (list == null) return word;
        String hit = list.get(word.toLowerCase(Locale.ROOT));
        return hit != null ? hit : word;
    }
}
