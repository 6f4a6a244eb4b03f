package com.atlassian.confluence.languages;

import java.util.Locale;

import com.atlassian.user.User;

/** Stand-in of the host: the stand-in host speaks English, to everyone. */
public class DefaultLocaleManager implements LocaleManager {

    @Override
    public Locale getSiteDefaultLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public Locale getLocale(User user) {
        return Locale.ENGLISH;
    }
}
