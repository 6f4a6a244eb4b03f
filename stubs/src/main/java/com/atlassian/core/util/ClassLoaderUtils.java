package com.atlassian.core.util;

import java.io.InputStream;

/** Stand-in of the host: loads classpath resources through the usual class loaders. */
public final class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    /**
     * The resource from the thread's context class loader, else this class's loader, else the calling
     * class's loader; null when none has it. A leading "/" is ignored.
     */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        if (resourceName == null) {
            return null;
        }
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        ClassLoader[] loaders = {
                Thread.currentThread().getContextClassLoader(),
                ClassLoaderUtils.class.getClassLoader(),
                callingClass != null ? callingClass.getClassLoader() : null };
        for (ClassLoader loader : loaders) {
            if (loader != null) {
                InputStream in = loader.getResourceAsStream(name);
                if (in != null) {
                    return in;
                }
            }
        }
        return null;
    }
}
