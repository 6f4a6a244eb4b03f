package com.atlassian.confluence.standin;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host: the texts of the loaded plug-ins' i18n resources (the host loader adds each
 * {@code <resource type="i18n">} of a descriptor). Actions and views look their texts up here; a missing key
 * answers the key itself, as the host does.
 */
public final class HostTexts {

    private static final Map<String, String> TEXTS = new ConcurrentHashMap<>();

    private HostTexts() {
    }

    /** Adds the properties file {@code location.properties} found by the class loader (no-op when absent). */
    public static void addResource(String location, ClassLoader loader) {
        String base = location.endsWith(".properties") ? location.substring(0, location.length() - 11) : location;
        String path = base.replace('.', '/').replaceFirst("^/+", "") + ".properties";
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return;
            }
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : properties.stringPropertyNames()) {
                TEXTS.put(key, properties.getProperty(key));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the i18n resource " + path, e);
        }
    }

    public static boolean hasKey(String key) {
        return key != null && TEXTS.containsKey(key);
    }

    /** The text of the key with {0}, {1}... filled from the arguments, or the key when it is unknown. */
    public static String getText(String key, Object... args) {
        String text = key == null ? null : TEXTS.get(key);
        if (text == null) {
            return key;
        }
        return args == null || args.length == 0 ? text : new MessageFormat(text).format(args);
    }

    /** The texts as an object for views ({@code $i18n.getText('key')}): the host's i18n bean, else these texts. */
    public static final class View {

        private final I18NBean bean;

        public View(I18NBean bean) {
            this.bean = bean;
        }

        public String getText(String key) {
            return bean != null ? bean.getText(key) : HostTexts.getText(key);
        }

        public String getText(String key, Object[] args) {
            return bean != null ? bean.getText(key, args) : HostTexts.getText(key, args);
        }
    }
}
