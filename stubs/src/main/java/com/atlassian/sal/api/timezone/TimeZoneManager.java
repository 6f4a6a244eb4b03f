package com.atlassian.sal.api.timezone;

/** Stand-in of the host: the time-zone manager (opaque: the plug-in only passes it on). */
public interface TimeZoneManager {
}
