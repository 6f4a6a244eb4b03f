package com.atlassian.confluence.api.service.datetime;

/** Stand-in of the host: the API date-format service (opaque: the plug-in only passes it on). */
public interface DateFormatService {
}
