/*
 * Listens to Confluence events through the event publisher, registering in its constructor and
 * unregistering when Spring destroys the bean. When a space is created in a space that matches the
 * global fresh-space predicate, it builds that space's event index and applies the default global
 * configuration if one is set. Page create, update and copy events, and attachment create and
 * update events, on content in such spaces are forwarded to the update tracker with the current
 * user name and an event type. Page events whose update trigger is blacklisted are dropped, as are
 * attachments whose container is not space content. Page views reach the listener but cause no
 * action.
 */
package com.galbevel.confluence.plugin.archiving.listener;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.event.events.space.SpaceEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.Event;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.galbevel.confluence.plugin.archiving.model.type.PageUpdateEventType;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventIndexer;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentUpdateTracker;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.persistence.GlobalSettingsManager;
import com.galbevel.confluence.plugin.archiving.util.ContentInGlobalFreshSpacePredicate;
import com.galbevel.confluence.plugin.archiving.util.GlobalFreshSpacePredicate;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.ReflectionUtils;

/**
 * Generic content event listener.
 */
public class ContentEventListener implements DisposableBean
{
    //
    //
    // static fields
    //

    private static Logger logger = Logger.getLogger(ContentEventListener.class);

    /**
     * Matched against the trigger's toString(), so the entry must equal the trigger's string form
     * exactly.
     */
    private static final Set<String> BLACKLISTED_TRIGGER_TYPES = Collections.singleton("LINK_REFACTORING");



    //
    //
    // instance fields
    //
    private EventPublisher eventPublisher;

    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;

    private ContentEventIndexer contentEventIndexer;

    private ContentUpdateTracker contentUpdateTracker;

    private GlobalSettingsManager globalSettingsManager;





    //
    //
    // spring injection
    //
    public ContentEventListener(final EventPublisher eventPublisher,
                                final ContentArchivingConfigurationManager contentArchivingConfigurationManager,
                                final ContentEventIndexer contentEventIndexer,
                                final ContentUpdateTracker contentUpdateTracker,
                                final GlobalSettingsManager globalSettingsManager)
    {
        this.eventPublisher = eventPublisher;
        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
        this.contentEventIndexer = contentEventIndexer;
        this.contentUpdateTracker = contentUpdateTracker;
        this.globalSettingsManager = globalSettingsManager;
        // Paired with the unregister in destroy(), so the publisher stops calling this bean once
        // Spring disposes of it.
        eventPublisher.register(this);
    }


    /** {@inheritDoc} */
    @Override
    public void destroy() throws Exception
    {
        eventPublisher.unregister(this);
    }





    //
    //
    // public event management
    //

    /**
     * Handles space creation.
     * @param event thrown event
     */
    @EventListener
    public void onSpaceCreate(final SpaceCreateEvent event)
    {
        logEvent(event);
        if (isSpaceEventTrackable(event))
        {
            final Space space = event.getSpace();

            // The index is built before the configuration is applied, so the new space has an
            // index whatever configuration it ends up with.
            contentEventIndexer.saveIndexBuild(space);

            // apply the default global configuration, if any, to the new space
            final Integer defaultGlobalConfigurationId = globalSettingsManager.getGlobalSettings().getDefaultGlobalConfigurationId();
            // A null id means no default global configuration is set, and the new space is then
            // left without one.
            if (defaultGlobalConfigurationId != null)
            {
                // The method takes a list of space keys, so the single new space is wrapped in a
                // one-element list.
                contentArchivingConfigurationManager.applyGlobalConfigurationToSpaces(defaultGlobalConfigurationId, Collections.singletonList(space.getKey()));
            }
        }
    }

    @EventListener
    public void onPageCreate(final PageCreateEvent event)
    {
        logEvent(event);
        if (isContentEventTrackable(event))
        {
            // Page creation is recorded with the same EDITED type as an update, so the tracker
            // does not tell creation and editing apart.
            contentUpdateTracker.onContentEvent(getCurrentUserName(), event.getPage(), PageUpdateEventType.EDITED);
        }
    }

    @EventListener
    public void onPageUpdate(final PageUpdateEvent event)
    {
        logEvent(event);
        if (isContentEventTrackable(event))
        {
            contentUpdateTracker.onContentEvent(getCurrentUserName(), event.getPage(), PageUpdateEventType.EDITED);
        }
    }

    @EventListener
    public void onPageCopy(final PageEvent event)
    {
        // Because this method accepts any PageEvent, the name check keeps other page events,
        // including creates and updates handled above, from being logged or tracked a second time
        // here.
        if (event.getClass().getSimpleName().equals("PageCopyEvent")) // matched by name, the class is not referenced directly
        {
            logEvent(event);
            if (isContentEventTrackable(event))
            {
                contentUpdateTracker.onContentEvent(getCurrentUserName(), event.getPage(), PageUpdateEventType.EDITED);
            }
        }
    }

    /**
     * Page views reach this method but produce no logging and no tracking here.
     */
    @EventListener
    public void onPageView(final PageViewEvent event)
    {
    }

    @EventListener
    public void onAttachmentCreate(final AttachmentCreateEvent event)
    {
        logEvent(event);
        if (isContentEventTrackable(event))
        {
            // The event is recorded against the content the attachment belongs to, not against the
            // attachment itself.
            contentUpdateTracker.onContentEvent(getCurrentUserName(), getAttachedTo(event), PageUpdateEventType.ATTACHMENT_ADDED);
        }
    }

    @EventListener
    public void onAttachmentUpdate(final AttachmentUpdateEvent event)
    {
        logEvent(event);
        if (isContentEventTrackable(event))
        {
            // An attachment update is recorded with the same ATTACHMENT_ADDED type as a new
            // attachment.
            contentUpdateTracker.onContentEvent(getCurrentUserName(), getAttachedTo(event), PageUpdateEventType.ATTACHMENT_ADDED);
        }
    }





    //
    //
    // public methods
    //

    /**
     * Tells whether the current view request should be tracked.
     * @param request current HTTP request
     * @return <code>true</code> if the current view request should be tracked
     */
    public static boolean isRequestViewTrackable(final HttpServletRequest request)
    {
        // A null request is never tracked. The presence of an ap_novt parameter, with any value
        // including an empty one, turns tracking off for that request.
        return (request != null) && (null == request.getParameter("ap_novt"));
    }






    //
    //
    // private methods
    //
    private static void logEvent(final Event event)
    {
        if (event instanceof PageEvent)
        {
            // Page events also log their page, so trace output shows which content fired the
            // event.
            logger.trace(String.format("Page event %s triggered (on %s)", event, ((PageEvent) event).getPage()));
        }
        else
        {
            logger.trace(String.format("Non-page event %s triggered", event));
        }
    }

    private static boolean isSpaceEventTrackable(final SpaceEvent event)
    {
        final Space space = event.getSpace();
        // A space-less event is never tracked; otherwise the global fresh-space predicate decides.
        return (space != null) && GlobalFreshSpacePredicate.INSTANCE.apply(space);
    }

    private static boolean isContentEventTrackable(final ContentEvent event)
    {
        // Page events are checked in two steps: first the trigger blacklist, then the predicate on
        // the page's space.
        if (event instanceof PageEvent)
        {
            // consider only non-blacklisted trigger types for page event events
            if (isTriggerTypeBlacklisted(event))
            {
                logger.trace(String.format("Event with blacklisted trigger type ignored: %s", event));
                return false;
            }

            final Page page = ((PageEvent) event).getPage();
            return ContentInGlobalFreshSpacePredicate.INSTANCE.apply(page);
        }
        else if (event instanceof AttachmentEvent)
        {
            // For attachments, only containers that are space content can be checked against the
            // fresh-space predicate.
            final ContentEntityObject attachedTo = getAttachedTo((AttachmentEvent) event);
            if (attachedTo instanceof SpaceContentEntityObject)
            {
                final SpaceContentEntityObject page = (SpaceContentEntityObject) attachedTo;
                return ContentInGlobalFreshSpacePredicate.INSTANCE.apply(page);
            }
            // An attachment on content outside a space is not tracked.
            return false;
        }
        // Content events that are neither page nor attachment events are never tracked.
        return false;
    }

    /**
     * Computed once when the class initialises, so the reflection lookup is not repeated for every
     * event.
     */
    private final static boolean isPageCreateEventTriggerVerifiable = isTriggerTypeVerifiable(PageCreateEvent.class); // false if PageCreateEvent has no getUpdateTrigger()

    private static boolean isTriggerTypeVerifiable(final Class<? extends PageEvent> eventClass)
    {
        // Spring's findMethod also searches superclasses and returns null when no method of that
        // name exists.
        return ReflectionUtils.findMethod(eventClass, "getUpdateTrigger") != null;
    }

    private static boolean isTriggerTypeBlacklisted(final ContentEvent event)
    {
        final boolean isCreateEvent = event instanceof PageCreateEvent;
        final boolean isUpdateEvent = event instanceof PageUpdateEvent;
        // Only create and update events carry a trigger here; a copy event, for example, is never
        // blacklisted.
        if (!(isCreateEvent || isUpdateEvent))
        {
            return false;
        }
        else if (isCreateEvent && !isPageCreateEventTriggerVerifiable)
        {
            // If PageCreateEvent has no getUpdateTrigger, create events cannot be checked and are
            // never blacklisted.
            return false;
        }
        // Update events skip the reflection check and call getUpdateTrigger directly.
        final PageUpdateTrigger trigger = isCreateEvent ? ((PageCreateEvent) event).getUpdateTrigger() : ((PageUpdateEvent) event).getUpdateTrigger();
        // For example, a page update triggered by link refactoring returns true here, so
        // isContentEventTrackable drops the event.
        return BLACKLISTED_TRIGGER_TYPES.contains(trigger.toString());
    }

    private static String getCurrentUserName()
    {
        // The name is taken from the user bound to the current thread, so it reflects whoever
        // triggered the event on that thread.
        return AuthenticatedUserThreadLocal.getUsername();
    }

    private static ContentEntityObject getAttachedTo(final AttachmentEvent event)
    {
        // For attachment events getContent gives the content the attachment is attached to, which
        // is the entity the listener tracks.
        return event.getContent();
    }

}
