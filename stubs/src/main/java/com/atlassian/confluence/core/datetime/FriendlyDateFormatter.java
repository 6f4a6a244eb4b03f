package com.atlassian.confluence.core.datetime;

import java.util.Calendar;
import java.util.Date;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.i18n.Message;

/**
 * Stand-in of the host: says how long before "now" a date was, as an i18n message (keys of the host's
 * bundle standin/host-i18n.properties): under a minute, minutes, one hour, hours (same day), yesterday at
 * a time, or else the date itself. Days are counted in the date formatter's time zone.
 */
public class FriendlyDateFormatter {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    private final Date now;
    private final DateFormatter dateFormatter;

    public FriendlyDateFormatter(Date now, DateFormatter dateFormatter) {
        this.now = now;
        this.dateFormatter = dateFormatter;
    }

    public Message getFormatMessage(Date date) {
        long ago = now.getTime() - date.getTime();
        if (ago < 0) {
            return Message.getInstance("friendly.date.on", dateFormatter.formatDateTime(date));
        }
        if (ago < MINUTE) {
            return Message.getInstance("friendly.date.less.than.a.minute.ago");
        }
        if (ago < 2 * MINUTE) {
            return Message.getInstance("friendly.date.one.minute.ago");
        }
        if (ago < HOUR) {
            return Message.getInstance("friendly.date.minutes.ago", Long.toString(ago / MINUTE));
        }
        int daysBefore = calendarDaysBetween(date, now);
        if (ago < 2 * HOUR && daysBefore == 0) {
            return Message.getInstance("friendly.date.one.hour.ago");
        }
        if (daysBefore == 0) {
            return Message.getInstance("friendly.date.hours.ago", Long.toString(ago / HOUR));
        }
        if (daysBefore == 1) {
            return Message.getInstance("friendly.date.yesterday", dateFormatter.formatTime(date));
        }
        return Message.getInstance("friendly.date.on", dateFormatter.formatDate(date));
    }

    /** Whole calendar days from the day of earlier to the day of later, in the formatter's time zone. */
    private int calendarDaysBetween(Date earlier, Date later) {
        Calendar from = startOfDay(earlier);
        Calendar to = startOfDay(later);
        int days = 0;
        while (from.before(to) && days < 3) {
            from.add(Calendar.DAY_OF_MONTH, 1);
            days++;
        }
        return days;
    }

    private Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance(dateFormatter.getTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
