package com.atlassian.confluence.api.model.messages;

import java.util.Arrays;
import java.util.Objects;

/** Stand-in of the host: a plain API message; messages compare by value. */
public final class SimpleMessage implements Message {

    private static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final Object[] args;
    private final String translation;

    private SimpleMessage(String key, Object[] args, String translation) {
        this.key = key;
        this.args = args == null ? NO_ARGS : args.clone();
        this.translation = translation;
    }

    /** A message that is already the translated text. */
    public static SimpleMessage withTranslation(String translation) {
        return new SimpleMessage(null, NO_ARGS, translation);
    }

    /** A message of an i18n key and its arguments. */
    public static SimpleMessage withKeyAndArgs(String key, Object... args) {
        return new SimpleMessage(key, args, null);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleMessage)) {
            return false;
        }
        SimpleMessage other = (SimpleMessage) o;
        return Objects.equals(key, other.key) && Arrays.equals(args, other.args) && Objects.equals(translation, other.translation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, Arrays.hashCode(args), translation);
    }

    @Override
    public String toString() {
        return translation != null ? translation : key + (args.length > 0 ? Arrays.toString(args) : "");
    }
}
