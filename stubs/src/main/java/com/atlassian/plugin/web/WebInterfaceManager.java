package com.atlassian.plugin.web;

/** Stand-in of the host: the web-item registry (actions only carry it; the host loader keeps the web items). */
public interface WebInterfaceManager {
}
