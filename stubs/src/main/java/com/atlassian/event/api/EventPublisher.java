package com.atlassian.event.api;

/** Stand-in of the host: delivers events to the registered listeners. */
public interface EventPublisher {

    /** Delivers the event to every @EventListener method whose parameter type accepts it. */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
