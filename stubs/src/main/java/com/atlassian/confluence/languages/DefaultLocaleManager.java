package com.atlassian.confluence.languages;

import java.util.Locale;


/** Stand-in of the host: the stand-in host speaks English, to everyone. */
public class DefaultLocaleManager implements LocaleManager {

    @Override
    public Locale getSiteDefaultLocale() {
        return Locale.ENGLISH;
    }
}
