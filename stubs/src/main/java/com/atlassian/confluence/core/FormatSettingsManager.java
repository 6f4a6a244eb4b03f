package com.atlassian.confluence.core;

/** Stand-in of the host: the site's date and time formats (SimpleDateFormat patterns). */
public interface FormatSettingsManager {

    String getDateFormat();

    String getTimeFormat();

    String getDateTimeFormat();
}
