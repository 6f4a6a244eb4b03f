package com.atlassian.confluence.util.i18n;

import java.util.Locale;

/** Stand-in of the host: gives the I18NBean of a locale. */
public interface I18NBeanFactory {

    I18NBean getI18NBean(Locale locale);
}
