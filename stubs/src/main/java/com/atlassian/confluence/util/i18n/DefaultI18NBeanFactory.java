package com.atlassian.confluence.util.i18n;

import java.util.Locale;

import com.atlassian.confluence.standin.I18nTexts;

/**
 * Stand-in of the host: I18NBeans over the host's and the plug-in's properties bundles. The stand-in
 * host has English texts only; a bean of another locale gives the same texts.
 */
public class DefaultI18NBeanFactory implements I18NBeanFactory {

    private final I18nTexts texts;

    public DefaultI18NBeanFactory(I18nTexts texts) {
        this.texts = texts;
    }

    @Override
    public I18NBean getI18NBean(final Locale locale) {
        final Locale beanLocale = locale != null ? locale : Locale.ENGLISH;
        return new I18NBean() {
            @Override
            public String getText(String key) {
                return texts.getText(beanLocale, key);
            }

            @Override
            public String getText(String key, Object[] args) {
                return texts.getText(beanLocale, key, args);
            }

            @Override
            public String getText(Message message) {
                return message == null ? null : texts.getText(beanLocale, message.getKey(), message.getArguments());
            }
        };
    }
}
