package com.atlassian.sal.api.message;

import java.io.Serializable;

/** Stand-in of the host: resolves the plug-in's i18n keys to text. */
public interface I18nResolver {

    /** The text of the key, or the key when unknown. */
    String getText(String key);

    /** The text of the key with {0}, {1}... filled by the arguments. */
    String getText(String key, Serializable... arguments);
}
