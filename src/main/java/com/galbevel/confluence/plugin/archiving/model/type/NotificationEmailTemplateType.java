/*
 * Ties each notification email kind to a short name used for lookup, a default subject line and a
 * default template file name, and fromShortName maps a short name back to its constant.
 */
package com.galbevel.confluence.plugin.archiving.model.type;

/**
 * Notification email types.
 * 
 */
public enum NotificationEmailTemplateType {

    /**
     * Each default subject embeds an expression, either ${pages.size()} or ${page.title}, so
     * whatever evaluates it needs that variable in scope.
     */
    NON_VIEWED_PAGES("non-viewed", "${pages.size()} page(s) not viewed recently", "non-viewed-pages-notification.vm"),
    
    EXPIRED_PAGES("expired", "${pages.size()} page(s) expired", "expired-pages-notification.vm"),
    
    ARCHIVED_PAGES("archived", "${pages.size()} page(s) archived", "archived-pages-notification.vm"),
    
    SKIPPED_PAGES("skipped", "${pages.size()} page(s) not archived (missing reason)", "skipped-pages-notification.vm"),
    
    DISCUSSED_PAGES("discussed", "Discussion on \"${page.title}\"", "discussed-pages-notification.vm");
    
    private final String shortName;
    private final String defaultSubject;
    private final String defaultTemplateFileName;
    
    NotificationEmailTemplateType(String shortName, String defaultSubject, String defaultTemplateFileName) {
        this.shortName = shortName;
        this.defaultSubject = defaultSubject;
        this.defaultTemplateFileName = defaultTemplateFileName;
    }
    
    public String getShortName() {
        return shortName;
    }
    
    public String getDefaultSubject() {
        return defaultSubject;
    }
    
    public String getDefaultTemplateFileName() {
        return defaultTemplateFileName;
    }
    
    /**
     * Scans the constants for an exact, case-sensitive match and returns null for an unknown or
     * null short name instead of throwing, so callers must check the result.
     */
    public static NotificationEmailTemplateType fromShortName(String shortName) {
        for (NotificationEmailTemplateType notificationEmailType : NotificationEmailTemplateType.values()) {
            if (notificationEmailType.getShortName().equals(shortName)) {
                return notificationEmailType;
            }
        }
        return null;
    }

}
