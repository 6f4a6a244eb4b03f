/*
 * Views, edits and resets notification email templates, one per NotificationEmailTemplateType. The
 * type request parameter arrives as a short name, and setType turns it into the enum. view, save
 * and reset all act on that type through the template manager, and save also passes the submitted
 * subject and content. isDefaultContent and getUpdated take a short name as an argument, so a page
 * can ask about any template type, not only the selected one.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.galbevel.confluence.plugin.archiving.model.NotificationEmailTemplate;
import com.galbevel.confluence.plugin.archiving.model.type.NotificationEmailTemplateType;
import com.galbevel.confluence.plugin.archiving.service.persistence.NotificationEmailTemplateManager;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;

import java.util.Date;

public class ManageNotificationEmailTemplatesAction extends AbstractArchivingAction {

    private NotificationEmailTemplateManager notificationEmailManager;
    private NotificationEmailTemplateType type;
    private String subject;
    private String content;
    private NotificationEmailTemplate notificationEmailTemplate;

    public void setNotificationEmailTemplateManager(NotificationEmailTemplateManager notificationEmailManager){
        this.notificationEmailManager = notificationEmailManager;
    }

    public String getType() {
        // Throws NullPointerException when no type parameter was set, because type stays null
        // until setType runs.
        return type.getShortName();
    }

    public void setType(String shortName) {
        // Converts the request's short name into the enum that every manager call in this action
        // uses.
        type = NotificationEmailTemplateType.fromShortName(shortName);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public NotificationEmailTemplate getNotificationEmailTemplate() {
        return notificationEmailTemplate;
    }

    public String execute(){
        return SUCCESS;
    }

    public String view() {
        // Loads the stored template for the selected type into the field read by
        // getNotificationEmailTemplate, then returns INPUT to show the edit form.
        notificationEmailTemplate = notificationEmailManager.getNotificationEmailTemplate(type);
        return INPUT;
    }

    public String save(){
        // Stores the subject and content exactly as submitted for the selected type; null values
        // are passed through unchanged.
        notificationEmailManager.updateNotificationEmailTemplate(type, subject, content);
        return SUCCESS;
    }

    public String reset(){
        // Passes only the type; what the template becomes after a reset is decided by the manager.
        notificationEmailManager.resetNotificationEmailTemplate(type);
        return SUCCESS;
    }

    public boolean isDefaultContent(String shortName){
        // Fetches the template afresh on each call, so a page that lists N types makes N lookups
        // here and another N in getUpdated.
        return notificationEmailManager.getNotificationEmailTemplate(NotificationEmailTemplateType.fromShortName(shortName)).isDefaultContent();
    }

    public Date getUpdated(String shortName){
        return notificationEmailManager.getNotificationEmailTemplate(NotificationEmailTemplateType.fromShortName(shortName)).getUpdated();
    }
}
