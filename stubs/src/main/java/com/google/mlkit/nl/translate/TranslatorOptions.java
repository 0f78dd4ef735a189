/*
 * The builder's values pass unchanged into package fields that Translation.getClient reads.
 */
package com.google.mlkit.nl.translate;

/** Stand-in for ML Kit's translator options: a source and a target language code. */
public class TranslatorOptions {

    final String source;
    final String target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private String source;
        private String target;

        public Builder setSourceLanguage(String source) { this.source = source; return this; }

        public Builder setTargetLanguage(String target) { this.target = target; return this; }

        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
