/*
 * Chooses and impersonates the user who runs archiving work for a space, and maps pages to the
 * users connected with them. withArchivingActor resolves the space's configuration and picks an
 * actor from the active members of confluence-administrators. It puts that user into
 * AuthenticatedUserThreadLocal for the callback and restores the earlier user afterwards. The
 * find...ByPages methods build multimaps from user name to pages, keyed by page creators, last
 * modifiers, space administrators or the space creator. User lookups go through
 * findUserIfAvailable, which treats unknown and deactivated accounts as absent.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.Group;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorException;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorInvalidException;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorNotFoundException;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPage;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper for Content Archiving actors
 *
 */
public class ContentLifecycleActorHelper {

    private static Logger log = Logger.getLogger(ContentLifecycleActorHelper.class);

    private static final String ANONYMOUS_NAME_I18N_KEY = "anonymous.name";

    private ContentArchivingConfigurationManager contentArchivingConfigurationManager;

    private I18nResolver i18nResolver;

    private SpaceManager spaceManager;

    private SpacePermissionManager spacePermissionManager;

    private UserAccessor userAccessor;

    public ContentLifecycleActorHelper(ContentArchivingConfigurationManager contentArchivingConfigurationManager, I18nResolver i18nResolver,
            SpaceManager spaceManager, SpacePermissionManager spacePermissionManager, UserAccessor userAccessor) {
        this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
        this.i18nResolver = i18nResolver;
        this.spaceManager = spaceManager;
        this.spacePermissionManager = spacePermissionManager;
        this.userAccessor = userAccessor;
    }

    /**
     * Runs the callback as the selected archiving actor. The thread's authenticated user is always
     * restored in the finally block, even when actor selection or the callback throws.
     */
    public void withArchivingActor(Space space, Function<Space, Void> doWhileAuthenticated) throws ArchivingActorException {
        // Captured up front so that the finally block restores this user if selectArchivingActor
        // fails before authenticateUser runs. Once authenticateUser runs, it is overwritten with
        // that call's return value.
        ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();

        try {
            // select the actor and authenticate as him
            ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(space.getKey());
            String archivingActor = selectArchivingActor(config);
            // If the earlier user has been deactivated or removed meanwhile, the restore in the
            // finally block throws IllegalArgumentException. A null earlier user is restored as
            // null, with nobody authenticated.
            previousUser = authenticateUser(archivingActor, String.format("for starting on <%s>", space.getKey()));

            // finally, do what is needed
            doWhileAuthenticated.apply(space);
        } finally {
            // restore the previously authenticated user
            authenticateUser(previousUser != null ? previousUser.getName() : null,
                    String.format("after completed on <%s>", space.getKey()));
        }
    }

    /**
     * Switches the thread's authenticated user and returns the one it replaced. A null name sets
     * no user at all, while a name that findUserIfAvailable cannot resolve throws instead of
     * silently clearing the user.
     */
    private ConfluenceUser authenticateUser(String userName, String explanation) {
        log.trace(String.format("Authenticating as %s (%s)", userName != null ? "<" + userName + ">" : "NULL", explanation));

        ConfluenceUser user = null;
        if (userName != null) {
            user = findUserIfAvailable(userName);
            if (user == null) {
                throw new IllegalArgumentException(
                        String.format("Actor <%s> is not available (deleted, disabled or permissions removed)", userName));
            }
        }

        ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set(user);

        log.debug(String.format("Successfully authenticated as %s (%s), previously was %s", userName != null ? "<" + userName + ">" : "NULL",
                explanation, previousUser != null ? "<" + previousUser.getName() + ">" : "NULL"));

        return previousUser;
    }

    /**
     * Get a username of the available user with the corresponding role
     *
     * @param configuration
     *         Content Archiving Configuration
     *
     * @return Username of the user, able to perform Content Lifecycle Management process
     */
    public String selectArchivingActor(ContentArchivingConfiguration configuration) throws ArchivingActorException {
        // Whitespace-only configured names become null here, so the fallback below treats them as
        // unset.
        String userName = StringUtils.trimToNull(configuration.getPageArchivingActor());

        // Candidates are computed even when a name is configured, because a configured name must
        // also be an active administrator.
        Set<String> archivingActorCandidates = findArchivingActorCandidateNames();
        if (StringUtils.isBlank(userName)) {
            if (archivingActorCandidates.isEmpty()) {
                throw new ArchivingActorNotFoundException(userName);
            }

            // The candidate set keeps the group's member order, so the fallback choice is the one
            // ModelUtils.firstElement returns from that order.
            userName = ModelUtils.firstElement(archivingActorCandidates);
        }

        // Example: a configured " bob " is trimmed to "bob". If bob is not an active member of
        // confluence-administrators, ArchivingActorInvalidException is thrown rather than falling
        // back to another candidate.
        if (!archivingActorCandidates.contains(userName)) {
            throw new ArchivingActorInvalidException(userName);
        }

        return userName;
    }

    /**
     * Get list of users which can perform Content Lifecycle Management process. Archiving actor will be selected from this list
     *
     * @return List of available Archiving Actors
     */
    public Set<ConfluenceUser> findArchivingActorCandidates() {
        // LinkedHashSet keeps the order in which the group lists its members and drops duplicates.
        Set<ConfluenceUser> actorCandidates = new LinkedHashSet<ConfluenceUser>();

        // selecting the administrators (member of 'confluence-administrators' groups)

        Group confluenceAdminsGroup = userAccessor.getGroup("confluence-administrators");
        // A missing administrators group yields an empty candidate set, which makes
        // selectArchivingActor throw when no actor is configured.
        List<String> confluenceAdminNames = confluenceAdminsGroup != null ? userAccessor.getMemberNamesAsList(confluenceAdminsGroup) : Collections
                .<String>emptyList();
        for (String confluenceAdminName : confluenceAdminNames) {
            ConfluenceUser confluenceAdmin = findUserIfAvailable(confluenceAdminName);
            if (confluenceAdmin != null) {
                actorCandidates.add(confluenceAdmin);
            }
        }

        return actorCandidates;
    }

    /**
     * Same candidates reduced to user names, still in group order, as used by
     * selectArchivingActor.
     */
    public Set<String> findArchivingActorCandidateNames() {
        return new LinkedHashSet<String>(Collections2.transform(findArchivingActorCandidates(), new Function<ConfluenceUser, String>() {
            @Override
            public String apply(ConfluenceUser confluenceUser) {
                return confluenceUser.getName();
            }
        }));
    }

    /**
     * The mapper only decides which page's creator is read. The multimap value is always the
     * original page, so callers can look up a related page's author while still keying the
     * original. Pages with a blank creator name are left out.
     */
    public Multimap<String, LightPage> findAuthorsByPages(Collection<LightPage> pages, Function<LightPage, LightPage> mapper) {
        Multimap<String, LightPage> authors = ArrayListMultimap.create();
        for (LightPage page : pages) {
            LightPage mappedPage = mapper.apply(page);

            if (StringUtils.isNotBlank(mappedPage.getCreatorName())) {
                authors.put(mappedPage.getCreatorName(), page);
            }
        }
        return authors;
    }

    /**
     * Works like findAuthorsByPages but keys by the mapped page's last modifier name, skipping
     * blank ones.
     */
    public Multimap<String, LightPage> findLastModifiersByPages(Collection<LightPage> pages, Function<LightPage, LightPage> mapper) {
        Multimap<String, LightPage> lastModifiers = ArrayListMultimap.create();
        for (LightPage page : pages) {
            LightPage mappedPage = mapper.apply(page);

            if (StringUtils.isNotBlank(mappedPage.getLastModifierName())) {
                lastModifiers.put(mappedPage.getLastModifierName(), page);
            }
        }
        return lastModifiers;
    }

    /**
     * Every space administrator is paired with every page. For example, 2 administrators and 3
     * pages give 6 entries, with each administrator holding all 3 pages.
     */
    public Multimap<String, LightPage> findSpaceAdminsByPages(Collection<LightPage> pages, LightSpace space) {
        Multimap<String, LightPage> spaceAdmins = ArrayListMultimap.create();
        Set<String> spaceAdminNames = findSpaceAdminNames(space.getKey());

        for (String spaceAdmin : spaceAdminNames) {
            for (LightPage page : pages) {
                spaceAdmins.put(spaceAdmin, page);
            }
        }

        return spaceAdmins;
    }

    /**
     * Puts every page under the space creator's name. If the creator name is blank, the result is
     * empty.
     */
    public Multimap<String, LightPage> findSpaceCreatorsByPages(Collection<LightPage> pages, LightSpace space) {
        Multimap<String, LightPage> spaceCreators = ArrayListMultimap.create();

        // If created by has value. Get this user
        if (space.getCreatorName() != null && StringUtils.isNotBlank(space.getCreatorName())) {
            for (LightPage page : pages) {
                spaceCreators.put(space.getCreatorName(), page);
            }
        }
        return spaceCreators;
    }

    /**
     * Returns null for a blank name, an unknown user or a deactivated user, so callers need only a
     * null check to treat all three as unavailable.
     */
    public ConfluenceUser findUserIfAvailable(String userName) {
        if (StringUtils.isBlank(userName)) {
            return null;
        }

        ConfluenceUser user = userAccessor.getUserByName(userName);
        if (user == null) {
            log.trace(String.format("User <%s> not found", userName));
            return null;
        }

        if (userAccessor.isDeactivated(user)) {
            log.trace(String.format("User <%s> is disabled", userName));
            return null;
        }

        return user;
    }

    /**
     * Collects user names that hold SETSPACEPERMISSIONS on the space, whether granted directly or
     * through a group. The HashSet removes users who qualify both ways, and blank names are
     * skipped.
     */
    private Set<String> findSpaceAdminNames(String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);

        Set<String> spaceAdminNames = new HashSet<String>();

        Map<String, ?> spaceAdministrators = spacePermissionManager.getUsersForPermissionType("SETSPACEPERMISSIONS", space);

        for (String spaceAdminName : spaceAdministrators.keySet()) {
            if (StringUtils.isNotBlank(spaceAdminName)) {
                spaceAdminNames.add(spaceAdminName);
            }
        }

        // Group grants are expanded into their members. Groups that userAccessor no longer finds
        // are ignored.
        Map<String, ?> spaceAdministratorGroups = spacePermissionManager
                .getGroupsForPermissionType("SETSPACEPERMISSIONS", space);

        for (String administratorGroupName : spaceAdministratorGroups.keySet()) {
            if (StringUtils.isNotBlank(administratorGroupName)) {
                Group administratorGroup = userAccessor.getGroup(administratorGroupName);
                if (administratorGroup != null) {
                    List<String> members = userAccessor.getMemberNamesAsList(administratorGroup);
                    for (String spaceAdminName : members) {
                        if (StringUtils.isNotBlank(spaceAdminName)) {
                            spaceAdminNames.add(spaceAdminName);
                        }
                    }
                }
            }
        }

        return spaceAdminNames;
    }

    /**
     * A null user is shown as the localized anonymous label instead of failing.
     */
    public String getUserName(ConfluenceUser user) {
        return user != null ? user.getName() : i18nResolver.getText(ANONYMOUS_NAME_I18N_KEY);
    }

    /**
     * A null name gives the anonymous label. An unknown name falls back to the name itself, so a
     * deleted user still displays something.
     */
    public String getUserDisplayName(String userName) {
        if (userName == null) {
            return i18nResolver.getText(ANONYMOUS_NAME_I18N_KEY);
        }
        ConfluenceUser user = userAccessor.getUserByName(userName);
        return user != null ? user.getFullName() : userName;
    }
}
