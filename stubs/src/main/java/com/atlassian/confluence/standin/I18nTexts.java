package com.atlassian.confluence.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: the texts behind the host's i18n services, read from properties bundles on the
 * classpath: the host's own texts (standin/host-i18n) and then the plug-in's (archiving-i18n), a later
 * bundle overriding an earlier one. A bundle is read as UTF-8 from every classpath entry that has it.
 * Texts the host loader added to {@link HostTexts} from the plug-in descriptor's i18n resources come
 * first. A missing key gives the key itself. Arguments fill {0}, {1}... through MessageFormat; a text
 * asked for without arguments is returned as written.
 * <p>
 * For the stand-in host: a bean ("i18nTexts"); the loader may add the i18n resources its plug-in
 * descriptor names with {@link #addBundle(String)}.
 */
public class I18nTexts {

    private static final Logger log = Logger.getLogger(I18nTexts.class);

    /** Bundles read by default, in order. */
    public static final String HOST_BUNDLE = "standin/host-i18n";
    public static final String PLUGIN_BUNDLE = "archiving-i18n";

    private final Set<String> bundles = new LinkedHashSet<String>();
    private Properties texts;

    public I18nTexts() {
        bundles.add(HOST_BUNDLE);
        bundles.add(PLUGIN_BUNDLE);
    }

    /** The text of the key, with the arguments filled in; the key itself when no bundle has it. */
    public String getText(String key, Object... args) {
        return getText(Locale.ENGLISH, key, args);
    }

    /** Same as {@link #getText(String, Object...)}: the stand-in host speaks English only, so the locale formats the arguments only. */
    public String getText(Locale locale, String key, Object... args) {
        if (key == null) {
            return null;
        }
        String text = HostTexts.hasKey(key) ? HostTexts.getText(key) : texts().getProperty(key);
        if (text == null) {
            return key;
        }
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text, locale != null ? locale : Locale.ENGLISH).format(args);
    }

    private synchronized Properties texts() {
        if (texts == null) {
            Properties loaded = new Properties();
            for (String bundle : bundles) {
                load(bundle + ".properties", loaded);
            }
            texts = loaded;
        }
        return texts;
    }

    private static void load(String resource, Properties into) {
        Set<URL> urls = new LinkedHashSet<URL>();
        for (ClassLoader loader : new ClassLoader[] { I18nTexts.class.getClassLoader(), Thread.currentThread().getContextClassLoader() }) {
            if (loader == null) {
                continue;
            }
            try {
                urls.addAll(Collections.list(loader.getResources(resource)));
            } catch (IOException e) {
                log.warn("Cannot list i18n resource " + resource, e);
            }
        }
        if (urls.isEmpty()) {
            log.debug("No i18n resource " + resource + " on the classpath");
        }
        for (URL url : urls) {
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                into.load(reader);
            } catch (IOException e) {
                log.warn("Cannot read i18n resource " + url, e);
            }
        }
    }
}
