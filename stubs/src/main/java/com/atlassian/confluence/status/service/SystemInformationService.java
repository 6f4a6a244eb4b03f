package com.atlassian.confluence.status.service;

/** Stand-in of the host: the system information service (opaque: the plug-in only passes it on). */
public interface SystemInformationService {
}
