/*
 * Builds and renders the status part of a page's ContentStatus. A ContentStatusType is chosen
 * through createWithType, then fluent setters fill the values its texts refer to; the getters
 * marked for JSON read the type's code and summary and render its description and sub-description
 * by substituting those values into the placeholders.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

import com.galbevel.confluence.plugin.archiving.web.support.UserFriendlyDateFormatter;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class ContentStatusSummary {

    private ContentStatusType type;
    private Long ancestorId;
    private String userName;
    private Date date;
    /**
     * Both day counts default to 0 when forDays or forDays2 is never called.
     */
    private long days;
    private long days2;

    public static ContentStatusSummary createWithType(ContentStatusType type) {
        return new ContentStatusSummary(type);
    }

    private ContentStatusSummary(ContentStatusType type) {
        this.type = type;
    }

    /**
     * Each fluent setter changes this instance and returns it rather than a copy; a non-null
     * ancestor id is what makes isViaAncestor true.
     */
    public ContentStatusSummary viaAncestor(Long ancestorId) {
        this.ancestorId = ancestorId;
        return this;
    }

    public ContentStatusSummary by(String userName) {
        this.userName = userName;
        return this;
    }

    public ContentStatusSummary at(Date date) {
        this.date = date;
        return this;
    }

    public ContentStatusSummary forDays(long days) {
        this.days = days;
        return this;
    }

    public ContentStatusSummary forDays2(long days2) {
        this.days2 = days2;
        return this;
    }

    public ContentStatusType getType() {
        return type;
    }

    @XmlElement
    public String getCode() {
        return type.getCode();
    }

    @XmlElement
    public String getSummary() {
        return type.getSummary();
    }

    @XmlElement
    public String getDescription() {
        return renderText(type.getDescription());
    }

    @XmlElement
    public String getSubDescription() {
        return renderText(type.getSubDescription());
    }

    @XmlElement
    public Long getAncestorId() {
        return ancestorId;
    }

    @XmlElement
    public boolean isViaAncestor() {
        return ancestorId != null;
    }

    /*
     * %date% - date
     * %user% - user name
     * %days% - number of days
     * %days2% - another number of days
     * ?(text to show if isViaAncestor() is true) - conditional text block
     */
    private String renderText(String text) {
        if (text == null) {
            return "";
        }
        // Keys are regular expressions applied with replaceAll in insertion order; a null userName
        // renders as "unknown".
        Map<String, String> placeholders = new LinkedHashMap<>();
        // The name is quoted: replaceAll would read a "$" or a backslash in it as a group reference.
        placeholders.put("%user%", Matcher.quoteReplacement(StringUtils.defaultString(userName, "unknown")));
        placeholders.put("%date%", UserFriendlyDateFormatter.getInstance().formatRelative(date));
        placeholders.put("%days%", Long.toString(days));
        placeholders.put("%days2%", Long.toString(days2));
        // Matches "?(" followed by letters, digits, underscores or spaces and ")"; it keeps the
        // inner text when an ancestor id is set and removes the block otherwise. Example: "by
        // %user% ?(via an ancestor page)" with user admin and no ancestor becomes "by admin ",
        // trimmed to "by admin".
        placeholders.put("\\?\\(([\\w\\s]+)\\)", isViaAncestor() ? "$1" : "");

        for (Map.Entry<String, String> placeholder: placeholders.entrySet()) {
            text = text.replaceAll(placeholder.getKey(), placeholder.getValue());
        }

        return text.trim();
    }

}
