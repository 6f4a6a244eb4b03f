package com.galbevel.confluence.plugin.archiving.tool;

import com.google.common.html.HtmlEscapers;

/**
 * Only Number and String produce output. Any other object, such as a Boolean or a Character,
 * renders as an empty string.
 */
public class FakeWebWork {

    // Stand-in for WebWork's htmlEncode(object); strings are HTML-escaped.
    public static String htmlEncode(final Object object) {
        // if we have a number, just return the same string representation
        if (object instanceof Number) {
            return object.toString();
        }
        // if we have a string, return it HTML-escaped
        if (object instanceof String) {
            return HtmlEscapers.htmlEscaper().escape((String) object);
        }
        // otherwise (including null), return empty
        return "";
    }
}
