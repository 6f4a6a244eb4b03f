package com.atlassian.confluence.core.datetime;

import java.util.Date;

/** Stand-in of the host: the time of the current request, per thread. */
public final class RequestTimeThreadLocal {

    private static final ThreadLocal<Date> TIME = new ThreadLocal<Date>();

    private RequestTimeThreadLocal() {
    }

    /** Sets the current request's time (null clears it). */
    public static void setTime(Date time) {
        if (time == null) {
            TIME.remove();
        } else {
            TIME.set(new Date(time.getTime()));
        }
    }

    public static void clearTime() {
        TIME.remove();
    }

    /** The request's time, or now when none is set. */
    public static Date getTimeOrNow() {
        Date time = TIME.get();
        return time != null ? new Date(time.getTime()) : new Date();
    }
}
