package com.atlassian.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in of the host: date helpers. */
public final class DateUtils {

    private DateUtils() {
    }

    /** The date as "yyyy-MM-dd HH:mm:ss,SSS" in the default time zone. */
    public static String formatDateISO8601(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(date);
    }
}
