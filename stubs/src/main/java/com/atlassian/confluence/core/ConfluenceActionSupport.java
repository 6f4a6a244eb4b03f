/*
 * Keeps the host services that are set on it and gives every action the current user, the global
 * settings and its texts, which come from the injected i18n bean, or from HostTexts when no
 * factory is set.
 */
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.standin.HostTexts;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xwork.MessageHolder;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.user.User;
import com.opensymphony.xwork2.ActionSupport;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in of the host: base of every action. Holds the host services an action gets by setter injection, the
 * current user, the global settings and the action's texts (looked up in the plug-in's i18n resources).
 */
public class ConfluenceActionSupport extends ActionSupport {

    protected PermissionManager permissionManager;
    protected SettingsManager settingsManager;
    protected EventManager eventManager;
    protected SpacePermissionManager spacePermissionManager;
    protected WebInterfaceManager webInterfaceManager;
    protected LabelManager labelManager;
    protected LanguageManager languageManager;
    protected UserAccessor userAccessor;
    protected I18NBeanFactory i18NBeanFactory;
    protected MessageHolder messageHolder;
    protected PluginAccessor pluginAccessor;

    /** The host's base rule: a user who may use the application (any logged-in user) may use an action. */
    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, PermissionManager.TARGET_APPLICATION);
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public User getRemoteUser() {
        return getAuthenticatedUser();
    }

    public Settings getGlobalSettings() {
        return settingsManager.getGlobalSettings();
    }

    /**
     * In this stub the locale is always English for every user and site, whereas the host's action
     * support uses the current user's locale.
     */
    @Override
    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public String getText(String key) {
        return text(key, new Object[0]);
    }

    @Override
    public String getText(String key, String[] args) {
        return text(key, args);
    }

    @Override
    public String getText(String key, List<?> args) {
        return text(key, args == null ? new Object[0] : args.toArray());
    }

    /** The text of the key from the host's i18n bean (the plug-in's i18n resources), or the key. */
    private String text(String key, Object[] args) {
        if (i18NBeanFactory == null) {
            return HostTexts.getText(key, args);
        }
        return args == null || args.length == 0 ? i18NBeanFactory.getI18NBean(getLocale()).getText(key)
                : i18NBeanFactory.getI18NBean(getLocale()).getText(key, args);
    }

    @Override
    public boolean hasKey(String key) {
        return HostTexts.hasKey(key);
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    public void setWebInterfaceManager(WebInterfaceManager webInterfaceManager) {
        this.webInterfaceManager = webInterfaceManager;
    }

    public void setLabelManager(LabelManager labelManager) {
        this.labelManager = labelManager;
    }

    public void setLanguageManager(LanguageManager languageManager) {
        this.languageManager = languageManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setMessageHolder(MessageHolder messageHolder) {
        this.messageHolder = messageHolder;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }
}
