package com.atlassian.confluence.core;

/** Stand-in of the host: the site's date and time formats in memory ("MMM dd, yyyy", "h:mm a", "MMM dd, yyyy HH:mm"). */
public class DefaultFormatSettingsManager implements FormatSettingsManager {

    private volatile String dateFormat = "MMM dd, yyyy";
    private volatile String timeFormat = "h:mm a";
    private volatile String dateTimeFormat = "MMM dd, yyyy HH:mm";

    @Override
    public String getDateFormat() {
        return dateFormat;
    }

    @Override
    public String getTimeFormat() {
        return timeFormat;
    }

    @Override
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }
}
