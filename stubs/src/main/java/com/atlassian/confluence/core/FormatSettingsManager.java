package com.atlassian.confluence.core;

/** Stand-in of the host: the site's date and time formats (SimpleDateFormat patterns). */
public interface FormatSettingsManager {

    String getDateFormat();

    void setDateFormat(String pattern);

    String getTimeFormat();

    void setTimeFormat(String pattern);

    String getDateTimeFormat();

    void setDateTimeFormat(String pattern);
}
