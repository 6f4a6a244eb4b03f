package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.atlassian.event.EventManager;

/**
 * Stand-in of the host: publishes events synchronously, in the publishing thread, to each
 * {@link EventListener} method (single parameter) of the registered listeners whose parameter type is
 * assignable from the event's class. A listener's exception is logged and does not stop the others.
 */
public class DefaultEventPublisher implements EventPublisher, EventManager {

    private static final Logger log = Logger.getLogger(DefaultEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
    private final Map<Class<?>, List<Method>> methodsByClass = new ConcurrentHashMap<Class<?>, List<Method>>();

    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        // Every listener runs here in the publishing thread, whereas the library can hand
        // listeners marked as asynchronous to an executor.
        for (Object listener : listeners) {
            for (Method method : listenerMethods(listener.getClass())) {
                if (method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                    invoke(listener, method, event);
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        // The library rejects a listener without any listener method by IllegalArgumentException,
        // but this stub stores any non-null listener.
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        synchronized (listeners) {
            if (!containsSame(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void unregister(Object listener) {
        synchronized (listeners) {
            listeners.removeIf(l -> l == listener);
        }
    }

    private boolean containsSame(Object listener) {
        for (Object l : listeners) {
            if (l == listener) {
                return true;
            }
        }
        return false;
    }

    private void invoke(Object listener, Method method, Object event) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            log.error("Listener " + listener.getClass().getName() + "." + method.getName() + " failed on "
                    + event.getClass().getName(), e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            log.error("Cannot call listener " + listener.getClass().getName() + "." + method.getName(), e);
        }
    }

    /** The @EventListener methods of a class and its superclasses, overridden ones once. */
    private List<Method> listenerMethods(Class<?> type) {
        return methodsByClass.computeIfAbsent(type, t -> {
            List<Method> found = new ArrayList<Method>();
            Set<String> seen = new HashSet<String>();
            for (Class<?> c = t; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.isBridge() || m.isSynthetic()) {
                        continue;
                    }
                    String signature = m.getName() + Arrays.toString(m.getParameterTypes());
                    if (!seen.add(signature)) {
                        continue;
                    }
                    if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1) {
                        m.setAccessible(true);
                        found.add(m);
                    }
                }
            }
            return found;
        });
    }
}
