/*
 * Lets an administrator view and save the plugin's global settings. The view method replaces the
 * settings field with the stored copy from the settings manager and returns INPUT so the form is
 * shown. On submit, the framework calls setTrustedGroup and setDefaultGlobalConfigurationId, which
 * write into the settings field, and save passes that object to the manager. In an instance where
 * view has not run, those setters write into the defaults from GlobalSettings.createDefault(), so
 * any value that is not submitted is saved at its default.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.user.GroupManager;
import com.galbevel.confluence.plugin.archiving.model.GlobalSettings;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.GlobalSettingsManager;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;

public class ManageGlobalSettingsAction extends AbstractArchivingAction {
    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;
    private GlobalSettingsManager globalSettingsManager;
    private GroupManager groupManager;

    /**
     * Starts as defaults so the parameter setters always have an object to write into before save
     * runs.
     */
    private GlobalSettings settings = GlobalSettings.createDefault();
    private boolean saved;

    public ContentArchivingConfigurationManager getContentArchivingConfigurationManager() {
        return contentArchivingConfigurationManager;
    }

    public void setContentArchivingConfigurationManager(ContentArchivingConfigurationManager contentArchivingConfigurationManager) {
        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
    }

    public void setGlobalSettingsManager(GlobalSettingsManager globalSettingsManager) { this.globalSettingsManager = globalSettingsManager; }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public GlobalSettings getSettings() {
        return settings;
    }

    /**
     * Writes straight into the settings object instead of keeping its own field, so save persists
     * the value with no extra copying step.
     */
    public void setTrustedGroup(String trustedGroup) {
        settings.setTrustedGroup(trustedGroup);
    }

    public void setDefaultGlobalConfigurationId(Integer defaultGlobalConfigurationId) { settings.setDefaultGlobalConfigurationId(defaultGlobalConfigurationId); }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String view() {
        // Replaces anything the setters wrote with the persisted settings, and returns INPUT so
        // the edit form is rendered.
        settings = globalSettingsManager.getGlobalSettings();
        return INPUT;
    }

    public String save() {
        // Persists the settings exactly as the setters filled them; nothing here checks that the
        // group or configuration id exists.
        globalSettingsManager.save(settings);
        return SUCCESS;
    }
}
