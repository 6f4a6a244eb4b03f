package com.atlassian.confluence.api.model.messages;

/** Stand-in of the host: an API message, an i18n key with arguments or an already translated text. */
public interface Message {

    /** The i18n key, or null for a translated text. */
    String getKey();
}
