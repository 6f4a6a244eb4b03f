package com.atlassian.spring.container;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in of the host: the static locator of the host's components, answering from the Spring context
 * of the stand-in host. The host loader calls {@link #setContext(ApplicationContext)} once the context is
 * refreshed (and {@link #setContext} with null at shut-down).
 */
public final class ContainerManager {

    private static volatile ApplicationContext context;

    private ContainerManager() {
    }

    /** Sets the context components are found in (null: none). */
    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /** The component of that bean name, or null when there is none. */
    public static Object getComponent(String key) {
        ApplicationContext ctx = requireContext();
        return ctx.containsBean(key) ? ctx.getBean(key) : null;
    }

    /**
     * The component of that bean name if it is of the type; else the only component of the type; else
     * null.
     */
    public static <T> T getComponent(String key, Class<T> type) {
        ApplicationContext ctx = requireContext();
        if (ctx.containsBean(key)) {
            Object bean = ctx.getBean(key);
            if (type.isInstance(bean)) {
                return type.cast(bean);
            }
        }
        try {
            return ctx.getBean(type);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }

    /** Fills the object's setters whose property names are bean names with those beans. */
    public static void autowireComponent(Object component) {
        requireContext().getAutowireCapableBeanFactory()
                .autowireBeanProperties(component, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
    }

    private static ApplicationContext requireContext() {
        ApplicationContext ctx = context;
        if (ctx == null) {
            throw new IllegalStateException("The host container is not set up (ContainerManager.setContext was not called)");
        }
        return ctx;
    }
}
