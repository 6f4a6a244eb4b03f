/*
 * Base class for archiving actions that run either globally, when the key is blank, or for one
 * space. It holds injected managers and helpers and chooses the required permission from the mode
 * and from whether the invoked method carries TrustedActionMethod. It also offers read-only
 * properties for templates: licence status, a flash-scope error message, the running task, the
 * base URL and model version consistency. setKey canonicalises the key through spaceHelper, so
 * spaceHelper must be injected before the key is bound.
 */
package com.galbevel.confluence.plugin.archiving.web.base;

import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xwork.FlashScope;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleLabelHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecyclePermissionHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;
import com.galbevel.confluence.plugin.archiving.service.task.base.ArchivingLongRunningTask;
import com.galbevel.confluence.plugin.archiving.web.annotation.TrustedActionMethod;
import com.opensymphony.xwork.ActionContext;

import java.lang.reflect.Method;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractArchivingAction extends AbstractSpaceAction implements SpaceAware
{
    // Constants
    protected static final String FLASH_ERROR_MESSAGE_KEY = "carch.errorMessage";

    // Processing
    protected ContentArchivingManager contentArchivingManager;
    protected ContentLifecycleActorHelper contentLifecycleActorHelper;
    protected ContentLifecycleLabelHelper contentLifecycleLabelHelper;
    protected ContentLifecycleStatusHelper contentLifecycleStatusHelper;
    protected ContentLifecyclePermissionHelper contentLifecyclePermissionHelper;
    protected ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager;
    protected PluginHelper pluginHelper;
    /**
     * Private because only getActualModelVersion uses it.
     */
    private PluginSettingsFactory pluginSettingsFactory;
    protected ScheduledJobManager scheduledJobManager;
    protected SpaceHelper spaceHelper;

    // Input
    protected String key;

    // Output
    protected Space archiveSpace;

    //-----------------------------------------------------------------------------------------------------------------
    public void setContentArchivingManager(ContentArchivingManager contentArchivingManager)
    {
        this.contentArchivingManager = contentArchivingManager;
    }

    public void setContentLifecycleActorHelper(ContentLifecycleActorHelper contentLifecycleActorHelper)
    {
        this.contentLifecycleActorHelper = contentLifecycleActorHelper;
    }

    public void setContentLifecycleLabelHelper(ContentLifecycleLabelHelper contentLifecycleLabelHelper)
    {
        this.contentLifecycleLabelHelper = contentLifecycleLabelHelper;
    }

    public void setContentLifecycleStatusHelper(ContentLifecycleStatusHelper contentLifecycleStatusHelper)
    {
        this.contentLifecycleStatusHelper = contentLifecycleStatusHelper;
    }

    public ContentLifecyclePermissionHelper getContentLifecyclePermissionHelper()
    {
        return contentLifecyclePermissionHelper;
    }

    public void setContentLifecyclePermissionHelper(ContentLifecyclePermissionHelper contentLifecyclePermissionHelper)
    {
        this.contentLifecyclePermissionHelper = contentLifecyclePermissionHelper;
    }

    public void setLongRunningTaskTracker(ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager)
    {
        this.contentLifecycleLongRunningTaskManager = contentLifecycleLongRunningTaskManager;
    }

    public void setMidoriPluginHelper(PluginHelper pluginHelper)
    {
        this.pluginHelper = pluginHelper;
    }

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }


    public void setScheduledJobManager(ScheduledJobManager jobManager)
    {
        this.scheduledJobManager = jobManager;
    }

    public void setSpaceHelper(SpaceHelper helper)
    {
        this.spaceHelper = helper;
    }

    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isPermitted()
    {
        // There are three tiers. Global mode needs Confluence administration, methods marked
        // TrustedActionMethod need space administration, and every other method only needs the
        // right to view space administration.
        if (isGlobal())
        {
            return contentLifecyclePermissionHelper.canAdministerConfluence();
        }
        else if (isActionRequiringTrustedAccess())
        {
            return contentLifecyclePermissionHelper.canAdministerSpace(getSpace());
        }
        else
        {
            return contentLifecyclePermissionHelper.canViewSpaceAdministration(getSpace());
        }
    }

    @Override
    public boolean isSpaceRequired()
    {
        // In global mode no space is needed, so a missing key is not rejected.
        return !isGlobal();
    }

    @Override
    public boolean isViewPermissionRequired()
    {
        // The ordinary view check is disabled here, leaving access to isPermitted.
        return false;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Convenience methods that can be used by templates for pre-rendering checks
    //-----------------------------------------------------------------------------------------------------------------


    public boolean isLicensed()
    {
        // Licence status is reported through the status helper's isDisposable check.
        return contentLifecycleStatusHelper.isDisposable();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Space related properties
    //-----------------------------------------------------------------------------------------------------------------
    public String getErrorMessage()
    {
        Object errorMessageObject = FlashScope.get(FLASH_ERROR_MESSAGE_KEY);
        // Returns null when nothing is stored under the key.
        return errorMessageObject != null ? errorMessageObject.toString() : null;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        // Depends on spaceHelper already being set, otherwise this throws a NullPointerException.
        this.key = spaceHelper.getCanonicalSpaceKey(key);
    }

    //-----------------------------------------------------------------------------------------------------------------
    public boolean isGlobal()
    {
        // A null, empty or whitespace-only key counts as global.
        return StringUtils.isBlank(key);
    }

    //-----------------------------------------------------------------------------------------------------------------
    public boolean isBlacklisted()
    {
        // The isGlobal check short-circuits, so the space is never inspected in global mode.
        return !isGlobal() && ContentLifecycleLabelHelper.isBlacklistedSpace(space);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Archive related properties
    //-----------------------------------------------------------------------------------------------------------------
    public Space getArchiveSpace()
    {
        return archiveSpace;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Other
    //-----------------------------------------------------------------------------------------------------------------
    /*
        Whether there are user accounts that can potentially perform archiving actions.
     */
    public boolean archivingActorCandidatesExist()
    {
        Set<ConfluenceUser> actorCandidates = contentLifecycleActorHelper.findArchivingActorCandidates();
        return !actorCandidates.isEmpty();
    }

    public ArchivingLongRunningTask getCurrentlyRunningTask()
    {
        // Returns null when no task is running.
        return contentLifecycleLongRunningTaskManager.getCurrentlyRunningTask().getOrNull();
    }

    protected void reloadArchiveSpace()
    {
        // The archive space key is derived from the current space key, so this is meaningful only
        // in space mode.
        String archiveSpaceKey = SpaceHelper.getArchiveSpaceKeyBySpaceKey(key);
        archiveSpace = spaceManager.getSpace(archiveSpaceKey);
    }

    /*
        Base URL of the Confluence application
     */
    public String getBaseUrl()
    {
        String baseUrl = getGlobalSettings().getBaseUrl();
        // Appends a slash only when one is missing: a base URL ending in "/wiki" becomes "/wiki/",
        // while one already ending in "/" is unchanged.
        return baseUrl + (baseUrl.endsWith("/") ? "" : "/");
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Version information
    //-----------------------------------------------------------------------------------------------------------------
    public String getPluginVersion()
    {
        return pluginHelper.getPluginVersion();
    }

    public String getExpectedModelVersion()
    {
        return ModelUtils.CURRENT_MODEL_VERSION;
    }

    public String getActualModelVersion()
    {
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        Object versionObject = globalSettings.get(ModelUtils.MODEL_VERSION_KEY);
        // There are three outcomes: no stored setting gives "UNKNOWN", an empty stored value gives
        // "0", and anything else gives its text. Only an exact string match with
        // CURRENT_MODEL_VERSION counts as consistent.
        return versionObject != null
                ? StringUtils.defaultIfEmpty(versionObject.toString(), "0")
                : "UNKNOWN";
    }

    public boolean isModelVersionConsistent()
    {
        return getExpectedModelVersion().equals(getActualModelVersion());
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Helpers
    //-----------------------------------------------------------------------------------------------------------------

    // Whether the invoked action method is annotated with @TrustedActionMethod
    private static boolean isActionRequiringTrustedAccess()
    {
        try
        {
            ActionContext actionContext = ActionContext.getContext();
            if (actionContext == null)
            {
                // With no action context there is no invoked method to inspect, so the lower
                // view-level check applies.
                return false;
            }

            // Resolving the configured method reflectively can throw NoSuchMethodException, which
            // the catch treats as not marked.
            Method method = actionContext.getActionInvocation().getProxy().getConfig().getMethod();
            return method.getAnnotation(TrustedActionMethod.class) != null;
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
    }
}
