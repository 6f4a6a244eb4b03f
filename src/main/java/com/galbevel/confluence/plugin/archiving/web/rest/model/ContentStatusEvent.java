/*
 * One dated event with the display name of who caused it, rendered three ways for JSON: a
 * formatted date and two HTML snippets built from a bold relative date.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

import com.galbevel.confluence.plugin.archiving.web.support.UserFriendlyDateFormatter;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringEscapeUtils;

@XmlRootElement
public class ContentStatusEvent {

    private Date date;
    private String displayName;

    public ContentStatusEvent(Date date, String displayName) {
        this.date = date;
        this.displayName = displayName;
    }

    @XmlElement
    public String getDateFormatted() {
        return UserFriendlyDateFormatter.getInstance().formatAccordingToUserPreferences(date);
    }

    @XmlElement
    public String getLongInfoAsHtml() {
        // The display name is HTML-escaped before insertion; the result is the bold relative date
        // followed by "(name on formatted date)" in small text.
        return formatRelativeDateBold() + " <small>(" + StringEscapeUtils.escapeHtml(displayName) + " on " + getDateFormatted() + ")</small>";
    }

    @XmlElement
    public String getShortInfoAsHtml() {
        // Shorter variant: the full formatted date moves into the span's title attribute and only
        // the name stays in brackets.
        return "<span title=\"" + getDateFormatted() + "\">" + formatRelativeDateBold() + "</span> <small>(" + StringEscapeUtils.escapeHtml(displayName) + ")</small>";
    }

    public Date getDate() {
        return date;
    }

    private String formatRelativeDateBold() {
        return UserFriendlyDateFormatter.getInstance().formatRelative(date, "<b>", "</b>");
    }

}
