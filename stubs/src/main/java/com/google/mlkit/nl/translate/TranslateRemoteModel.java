package com.google.mlkit.nl.translate;

/** Stand-in for ML Kit's translate model of one language (see WordLists). */
public class TranslateRemoteModel {

    private final String language;

    public TranslateRemoteModel(String language) { this.language = language; }

    public String getLanguage() { return language; }
}
