/*
 * Lists the eleven page statuses, each with a lowercase code used for lookup, a short summary
 * label, a description and, for all but UP_TO_DATE, a sub-description. The texts hold placeholders
 * that ContentStatusSummary fills in; codes are unique while summaries repeat, such as "Expired"
 * for both expiry types.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

public enum ContentStatusType {

    UP_TO_DATE("up-to-date", "Up-to-date", "This page is up-to-date"),
    NOT_VIEWED("not-viewed", "Not viewed", "This page is not viewed recently", "not viewed for %days%+ days"),
    EXPIRED_BY_LABEL("expired-by-label", "Expired", "This page expired %date%", "expiration date set by %user% ?(via an ancestor page)"),
    EXPIRED_BY_AGE("expired-by-age", "Expired", "This page expired %date%", "not updated for %days%+ days"),
    TO_BE_ARCHIVED_BY_LABEL("to-be-archived-by-label", "To be archived", "This page will be archived", "marked for archiving by %user% ?(via an ancestor page)"),
    TO_BE_ARCHIVED_BY_VIEW_AGE("to-be-archived-by-view-age", "To be archived", "This page will be archived", "not viewed for %days%+ days"),
    TO_BE_ARCHIVED_BY_AGE("to-be-archived-by-age", "To be archived", "This page will be archived", "not updated for %days%+ days"),
    /**
     * Here %days% stands for the update age and %days2% for the view age; the other age-based
     * types use only %days%.
     */
    TO_BE_ARCHIVED_BY_VIEW_AGE_AND_AGE("to-be-archived-by-view-age-and-age", "To be archived", "This page will be archived", "not updated for %days%+ and not viewed for %days2%+ days"),
    EXCLUDED("excluded", "Excluded", "This page is excluded from lifecycle checks", "by %user% ?(via an ancestor page)"),
    UNKNOWN_LAST_VIEW_UNAVAILABLE("unknown-last-view-unavailable", "Unknown", "Page status cannot be determined", "last view time is not known yet (try again later)"),
    UNKNOWN_LAST_UPDATE_UNAVAILABLE("unknown-last-update-unavailable", "Unknown", "Page status cannot be determined", "last update time is not known yet (try again later)");

    private String code;
    private String summary;
    private String description;
    private String subDescription;

    /**
     * The three-argument form leaves subDescription null, which ContentStatusSummary renders as an
     * empty string.
     */
    private ContentStatusType(String code, String summary, String description) {
        this.code = code;
        this.summary = summary;
        this.description = description;
    }

    private ContentStatusType(String code, String summary, String description, String subDescription) {
        this(code, summary, description);
        this.subDescription = subDescription;
    }

    /**
     * Case-insensitive because only the argument is lowercased and every code is already
     * lowercase: "EXPIRED-BY-AGE" finds EXPIRED_BY_AGE. A null code throws NullPointerException,
     * an unmatched one IllegalArgumentException.
     */
    public static ContentStatusType fromCode(String code) {
        for (ContentStatusType type: values()) {
            if (type.getCode().equals(code.toLowerCase())) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown content status code <%s>", code));
    }

    public String getCode() {
        return code;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getSubDescription() {
        return subDescription;
    }

    @Override
    public String toString() {
        // Shows only the code, not the texts.
        return "ContentStatusType{" +
                "code='" + code + '\'' +
                '}';
    }

}
