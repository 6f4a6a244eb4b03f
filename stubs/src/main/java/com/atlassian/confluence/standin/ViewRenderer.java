package com.atlassian.confluence.standin;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Stand-in of the host: renders Velocity views and web-item links from the classpath (the plug-in's
 * templates), with the context the host builds.
 */
public class ViewRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public ViewRenderer(ClassLoader classLoader) {
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        properties.setProperty("resource.default_encoding", "UTF-8");
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            engine.init(properties);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** Renders the template at that classpath location. */
    public String render(String location, Map<String, Object> context) {
        Template template = engine.getTemplate(location.replaceFirst("^/+", ""), "UTF-8");
        StringWriter out = new StringWriter();
        template.merge(new VelocityContext(context), out);
        return out.toString();
    }

    /** Renders a snippet, e.g. a link {@code /archiving/x.action?key=$space.key}. */
    public String evaluate(String text, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine.evaluate(new VelocityContext(context), out, "snippet", text);
        return out.toString();
    }
}
