package com.atlassian.confluence.languages;

import java.util.Locale;

import com.atlassian.user.User;

/** Stand-in of the host: the locales of the site and of its users. */
public interface LocaleManager {

    Locale getSiteDefaultLocale();

    /** The user's locale (the site's for null). */
    Locale getLocale(User user);
}
