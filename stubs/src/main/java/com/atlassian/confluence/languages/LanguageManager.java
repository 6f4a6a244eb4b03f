package com.atlassian.confluence.languages;

/** Stand-in of the host: the language manager (opaque: the plug-in only passes it on). */
public interface LanguageManager {
}
