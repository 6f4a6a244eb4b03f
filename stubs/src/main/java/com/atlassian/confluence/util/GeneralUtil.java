package com.atlassian.confluence.util;

import java.util.Date;

/** Stand-in of the host: assorted text helpers. */
public final class GeneralUtil {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private GeneralUtil() {
    }

    /** Escapes &amp;, &lt;, &gt;, &quot; and &#39;; null gives null. */
    public static String htmlEncode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * How long ago the date was, in English: "less than a minute ago", "1 minute ago", "5 minutes ago",
     * "1 hour ago", "3 hours ago", "1 day ago", "12 days ago"; "in the future" for later dates, "" for null.
     */
    public static String getRelativeTime(Date date) {
        if (date == null) {
            return "";
        }
        long ago = System.currentTimeMillis() - date.getTime();
        if (ago < 0) {
            return "in the future";
        }
        if (ago < MINUTE) {
            return "less than a minute ago";
        }
        if (ago < HOUR) {
            return plural(ago / MINUTE, "minute") + " ago";
        }
        if (ago < DAY) {
            return plural(ago / HOUR, "hour") + " ago";
        }
        return plural(ago / DAY, "day") + " ago";
    }

    private static String plural(long amount, String unit) {
        return amount + " " + unit + (amount == 1 ? "" : "s");
    }
}
