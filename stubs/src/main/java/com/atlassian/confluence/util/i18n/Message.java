package com.atlassian.confluence.util.i18n;

import java.util.Arrays;
import java.util.Objects;

/** Stand-in of the host: an i18n key with its arguments, turned into text by an I18NBean. */
public class Message {

    private final String key;
    private final Object[] arguments;

    public Message(String key, Object... arguments) {
        this.key = key;
        this.arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    public static Message getInstance(String key, Object... arguments) {
        return new Message(key, arguments);
    }

    public String getKey() {
        return key;
    }

    public Object[] getArguments() {
        return arguments.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && Objects.equals(key, ((Message) o).key) && Arrays.equals(arguments, ((Message) o).arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, Arrays.hashCode(arguments));
    }

    @Override
    public String toString() {
        return key + (arguments.length > 0 ? Arrays.toString(arguments) : "");
    }
}
