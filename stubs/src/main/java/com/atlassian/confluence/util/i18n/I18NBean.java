package com.atlassian.confluence.util.i18n;


/** Stand-in of the host: the i18n texts of one locale. */
public interface I18NBean {

    /** The text of the key, or the key when unknown. */
    String getText(String key);

    /** The text of the key with {0}, {1}... filled by the arguments. */
    String getText(String key, Object[] args);

    /** The text of the message's key with its arguments. */
    String getText(Message message);
}
