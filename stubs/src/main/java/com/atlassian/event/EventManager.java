package com.atlassian.event;

/** Stand-in of the host: the legacy event manager (opaque: the plug-in only passes it on; the EventPublisher bean is one). */
public interface EventManager {
}
