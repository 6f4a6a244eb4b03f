package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.atlassian.confluence.languages.LocaleManager;

/** Stand-in of the host: formats dates with the site's formats, in a user's time zone and the site's locale. */
public class DateFormatter {

    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final Locale locale;

    /**
     * @param timeZone the user's time zone (the JVM default when null)
     * @param formatSettingsManager the site's formats
     * @param localeManager gives the locale (English when null)
     */
    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
        this.formatSettingsManager = formatSettingsManager;
        Locale siteLocale = localeManager != null ? localeManager.getSiteDefaultLocale() : null;
        this.locale = siteLocale != null ? siteLocale : Locale.ENGLISH;
    }

    public String formatDateTime(Date date) {
        return format(date, formatSettingsManager.getDateTimeFormat());
    }

    public String formatDate(Date date) {
        return format(date, formatSettingsManager.getDateFormat());
    }

    public String formatTime(Date date) {
        return format(date, formatSettingsManager.getTimeFormat());
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    private String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
