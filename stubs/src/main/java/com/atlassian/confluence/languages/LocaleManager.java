package com.atlassian.confluence.languages;

import java.util.Locale;


/** Stand-in of the host: the locales of the site and of its users. */
public interface LocaleManager {

    Locale getSiteDefaultLocale();
}
