package com.atlassian.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in of the host: the installed plug-ins are those whose descriptor, atlassian-plugin.xml, is on
 * the classpath; each gives its key and name (attributes of the root) and its plugin-info (version,
 * description, vendor name). Descriptors are read on first use.
 */
public class DefaultPluginAccessor implements PluginAccessor {

    private static final Logger log = Logger.getLogger(DefaultPluginAccessor.class);

    public static final String DESCRIPTOR = "atlassian-plugin.xml";

    private Map<String, Plugin> plugins;

    @Override
    public Plugin getPlugin(String key) {
        return plugins().get(key);
    }

    /**
     * Descriptors are read once and kept, so unlike the plug-in system, plug-ins installed later
     * are never found.
     */
    private synchronized Map<String, Plugin> plugins() {
        if (plugins == null) {
            Map<String, Plugin> found = new LinkedHashMap<String, Plugin>();
            for (URL url : descriptorUrls()) {
                Plugin plugin = read(url);
                if (plugin != null && !found.containsKey(plugin.getKey())) {
                    found.put(plugin.getKey(), plugin);
                }
            }
            plugins = found;
        }
        return plugins;
    }

    private static Set<URL> descriptorUrls() {
        Set<URL> urls = new LinkedHashSet<URL>();
        for (ClassLoader loader : new ClassLoader[] { Thread.currentThread().getContextClassLoader(), DefaultPluginAccessor.class.getClassLoader() }) {
            if (loader == null) {
                continue;
            }
            try {
                urls.addAll(Collections.list(loader.getResources(DESCRIPTOR)));
            } catch (IOException e) {
                log.warn("Cannot list plug-in descriptors", e);
            }
        }
        return urls;
    }

    private static Plugin read(URL url) {
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element root = builder.parse(in).getDocumentElement();
            String key = root.getAttribute("key");
            if (key.isEmpty()) {
                log.warn("Plug-in descriptor without a key: " + url);
                return null;
            }
            // The library's parser also keeps the vendor URL and the param elements of
            // plugin-info; this stub drops them.
            PluginInformation information = new PluginInformation();
            Element info = firstChild(root, "plugin-info");
            if (info != null) {
                information.setVersion(childText(info, "version"));
                information.setDescription(childText(info, "description"));
                Element vendor = firstChild(info, "vendor");
                if (vendor != null) {
                    information.setVendorName(vendor.getAttribute("name"));
                }
            }
            return new DescribedPlugin(key, root.getAttribute("name"), information);
        } catch (Exception e) {
            log.warn("Cannot read plug-in descriptor " + url, e);
            return null;
        }
    }

    private static Element firstChild(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element && name.equals(((Element) children.item(i)).getTagName())) {
                return (Element) children.item(i);
            }
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        Element child = firstChild(parent, name);
        return child != null ? child.getTextContent().trim() : null;
    }

    /** A plug-in read from its descriptor. */
    private static final class DescribedPlugin implements Plugin {
        private final String key;
        private final String name;
        private final PluginInformation information;

        DescribedPlugin(String key, String name, PluginInformation information) {
            this.key = key;
            this.name = name;
            this.information = information;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return information;
        }

        @Override
        public String toString() {
            return "Plugin[" + key + " " + information.getVersion() + "]";
        }
    }
}
