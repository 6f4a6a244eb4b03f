package com.atlassian.confluence.standin;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.core.MethodParameter;

/**
 * Stand-in of the host: the host's Spring container. Beans are made by constructor injection by type, then
 * every setter whose parameter type some bean has gets that bean (by type; the generic type of a setter is
 * resolved through the concrete class; when several beans fit, the one named like the parameter or the
 * property wins; setters no bean fits are left alone). Actions, jobs, conditions and resources the host makes
 * per use are wired the same way with {@link #create(Class)}.
 */
public class HostWiring {

    private static final Logger log = Logger.getLogger(HostWiring.class);

    private final GenericApplicationContext context = new GenericApplicationContext();
    private final DefaultListableBeanFactory factory = context.getDefaultListableBeanFactory();

    public HostWiring(ClassLoader classLoader) {
        context.setClassLoader(classLoader);
        factory.addBeanPostProcessor(new InstantiationAwareBeanPostProcessor() {
            @Override
            public PropertyValues postProcessProperties(PropertyValues pvs, Object bean, String beanName) {
                wireSetters(bean, beanName);
                return pvs;
            }
        });
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    /** Registers a ready-made object as a singleton bean. */
    public void registerObject(String name, Object bean) {
        factory.registerSingleton(name, bean);
    }

    /** Registers a singleton bean of that class, made by constructor injection then setter injection. */
    public void register(String name, Class<?> beanClass) {
        GenericBeanDefinition definition = new GenericBeanDefinition();
        definition.setBeanClass(beanClass);
        definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
        context.registerBeanDefinition(name, definition);
    }

    /** Makes every singleton. */
    public void refresh() {
        context.refresh();
    }

    /** A new object of that class, wired like a bean (not kept in the container). */
    public <T> T create(Class<T> type) {
        return type.cast(factory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    /** The bean of that type, or null when there is none or several. */
    public <T> T find(Class<T> type) {
        return factory.getBeanProvider(type).getIfUnique();
    }

    /** Gives each setter of the object the bean its parameter type asks for, where one exists. */
    public void wireSetters(Object bean, String beanName) {
        Set<String> done = new HashSet<>();
        for (Method method : bean.getClass().getMethods()) {
            if (!isWirableSetter(method) || !done.add(method.getName() + method.getParameterTypes()[0].getName())) {
                continue;
            }
            // a public class inheriting a setter from a package-private one has a bridge without generics
            MethodParameter parameter = new MethodParameter(BridgeMethodResolver.findBridgedMethod(method), 0)
                    .withContainingClass(bean.getClass());
            DependencyDescriptor descriptor = new DependencyDescriptor(parameter, false);
            descriptor.setContainingClass(bean.getClass());
            Object value;
            try {
                value = factory.resolveDependency(descriptor, beanName);
            } catch (NoUniqueBeanDefinitionException e) {
                String property = Introspector.decapitalize(method.getName().substring(3));
                value = factory.containsBean(property) && factory.isTypeMatch(property, descriptor.getResolvableType())
                        ? factory.getBean(property) : null;
                if (value == null) {
                    log.warn("Not wired: " + bean.getClass().getName() + "." + method.getName() + ": " + e.getMessage());
                }
            }
            if (value != null) {
                try {
                    method.invoke(bean, value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot wire " + bean.getClass().getName() + "." + method.getName(), e);
                }
            }
        }
    }

    /** A public one-argument setter whose parameter is a service type (no JDK, simple or array type). */
    private static boolean isWirableSetter(Method method) {
        if (!method.getName().startsWith("set") || method.getName().length() < 4 || method.getParameterCount() != 1
                || Modifier.isStatic(method.getModifiers())) {
            return false;
        }
        Class<?> type = method.getParameterTypes()[0];
        String name = type.getName();
        return !type.isPrimitive() && !type.isArray() && !type.isEnum() && type != Object.class
                && !name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("jakarta.")
                && !name.startsWith("org.springframework.");
    }

    /** Closes the container. */
    public void close() throws BeansException {
        context.close();
    }
}
