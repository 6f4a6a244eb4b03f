package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;

import java.util.TimeZone;

/**
 * Stand-in of the host: a user's preferences; here the time zone (the JVM's) that dates are formatted in.
 */
public class ConfluenceUserPreferences {

    private final ConfluenceUser user;

    /** The preferences of the user, or the defaults when the user is null (anonymous). */
    public ConfluenceUserPreferences(ConfluenceUser user) {
        this.user = user;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    /** A formatter of dates with the site's formats, in this user's time zone and the site's locale. */
    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        return new DateFormatter(getTimeZone(), formatSettingsManager, localeManager);
    }
}
