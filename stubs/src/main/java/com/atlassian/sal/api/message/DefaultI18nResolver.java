package com.atlassian.sal.api.message;

import java.io.Serializable;

import com.atlassian.confluence.standin.I18nTexts;

/** Stand-in of the host: resolves i18n keys from the host's and the plug-in's properties bundles. */
public class DefaultI18nResolver implements I18nResolver {

    private final I18nTexts texts;

    public DefaultI18nResolver(I18nTexts texts) {
        this.texts = texts;
    }

    @Override
    public String getText(String key) {
        return texts.getText(key);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return texts.getText(key, (Object[]) arguments);
    }
}
