package com.atlassian.confluence.standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: the one in-memory store of users, groups and group membership that the user,
 * group, Crowd and permission services of the stand-in act on. Names are case-insensitive; users and
 * group members keep the order they were added in. The latest store made is reachable statically
 * ({@link #getInstance()}) for the host's static look-ups.
 *
 * <p>For the host loader: {@link #addUser(String, boolean)} (command {@code user NAME [admin]}) and
 * {@link #login(String)} (command {@code login NAME}).
 */
public class UserStore {

    /** Members of this group administer the whole wiki. */
    public static final String ADMINISTRATORS_GROUP = "confluence-administrators";
    /** Every user made by {@link #addUser(String, boolean)} joins this group. */
    public static final String USERS_GROUP = "confluence-users";

    private static final Logger log = Logger.getLogger(UserStore.class);

    private static volatile UserStore instance;

    private final Map<String, HostUser> usersByName = new LinkedHashMap<>();
    private final Map<UserKey, HostUser> usersByKey = new HashMap<>();
    private final Map<String, HostGroup> groupsByName = new LinkedHashMap<>();
    /** Lower-case group name to the lower-case names of its members, in joining order. */
    private final Map<String, Set<String>> membersByGroup = new HashMap<>();
    private long lastKey;

    public UserStore() {
        createGroup(ADMINISTRATORS_GROUP);
        createGroup(USERS_GROUP);
        instance = this;
    }

    /** The store made last, or null before any. */
    public static UserStore getInstance() {
        return instance;
    }

    static String lower(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    // ---- commands of the host loader ----

    /**
     * Creates a user as the command {@code user NAME [admin]} does: the full name is made from the name
     * ("john.doe" gives "John Doe"), the e-mail is NAME@example.com; the user joins confluence-users, and
     * confluence-administrators when admin is true.
     *
     * @throws IllegalArgumentException if the name is blank or taken
     */
    public ConfluenceUser addUser(String name, boolean admin) {
        ConfluenceUser user = createUser(name, fullNameOf(name), lower(name) + "@example.com");
        addMembership(USERS_GROUP, name);
        if (admin) {
            addMembership(ADMINISTRATORS_GROUP, name);
        }
        return user;
    }

    /**
     * Makes the named user the current user of this thread, as the command {@code login NAME} does.
     *
     * @throws IllegalArgumentException if no such user exists or the user is deactivated
     */
    public ConfluenceUser login(String name) {
        HostUser user = getUser(name);
        if (user == null) {
            throw new IllegalArgumentException("No user named " + name);
        }
        if (!user.isActive()) {
            throw new IllegalArgumentException("User " + name + " is deactivated");
        }
        AuthenticatedUserThreadLocal.set(user);
        return user;
    }

    // ---- users ----

    /**
     * Stores a new active user.
     *
     * @throws IllegalArgumentException if the name is blank or taken
     */
    public synchronized ConfluenceUser createUser(String name, String fullName, String email) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("A user name is required");
        }
        if (usersByName.containsKey(lower(name))) {
            throw new IllegalArgumentException("User " + name + " exists already");
        }
        UserKey key = new UserKey(String.format("ff808181%024x", ++lastKey));
        HostUser user = new HostUser(key, name, fullName, email);
        usersByName.put(user.getLowerName(), user);
        usersByKey.put(key, user);
        log.debug("Created user " + name);
        return user;
    }

    /** The user of that name (case-insensitive), or null. */
    public synchronized HostUser getUser(String name) {
        return name == null ? null : usersByName.get(lower(name));
    }

    /** The user of that key, or null. */
    public synchronized HostUser getUserByKey(UserKey key) {
        return key == null ? null : usersByKey.get(key);
    }

    /** All users, in the order they were made. */
    public synchronized List<HostUser> getUsers() {
        return new ArrayList<>(usersByName.values());
    }

    /** Activates or deactivates a user. */
    public synchronized void setActive(String name, boolean active) {
        requireUser(name).setActive(active);
    }

    /** True when the user is stored and deactivated. */
    public synchronized boolean isDeactivated(String name) {
        HostUser user = getUser(name);
        return user != null && !user.isActive();
    }

    // ---- groups and membership ----

    /** Creates a group, or returns the existing one of that name. */
    public synchronized Group createGroup(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("A group name is required");
        }
        HostGroup group = groupsByName.get(lower(name));
        if (group == null) {
            group = new HostGroup(name);
            groupsByName.put(lower(name), group);
            membersByGroup.put(lower(name), new LinkedHashSet<>());
        }
        return group;
    }

    /** The group of that name (case-insensitive), or null. */
    public synchronized HostGroup getGroup(String name) {
        return name == null ? null : groupsByName.get(lower(name));
    }

    /** All groups, in the order they were made. */
    public synchronized List<HostGroup> getGroups() {
        return new ArrayList<>(groupsByName.values());
    }

    /** Adds the user to the group, making the group if it does not exist. */
    public synchronized void addMembership(String groupName, String userName) {
        HostUser user = requireUser(userName);
        createGroup(groupName);
        membersByGroup.get(lower(groupName)).add(user.getLowerName());
    }

    /** True when the group and the user exist and the user is a member. */
    public synchronized boolean hasMembership(String groupName, String userName) {
        Set<String> members = groupName == null ? null : membersByGroup.get(lower(groupName));
        return members != null && userName != null && members.contains(lower(userName));
    }

    /** The names of the group's members in joining order; empty for an unknown group. */
    public synchronized List<String> getMemberNames(String groupName) {
        List<String> names = new ArrayList<>();
        Set<String> members = groupName == null ? null : membersByGroup.get(lower(groupName));
        if (members != null) {
            for (String member : members) {
                names.add(usersByName.get(member).getName());
            }
        }
        return names;
    }

    /** True when the user is stored, active and a member of confluence-administrators. */
    public synchronized boolean isAdministrator(User user) {
        if (user == null) {
            return false;
        }
        HostUser stored = getUser(user.getName());
        return stored != null && stored.isActive() && hasMembership(ADMINISTRATORS_GROUP, stored.getName());
    }

    private HostUser requireUser(String name) {
        HostUser user = getUser(name);
        if (user == null) {
            throw new IllegalArgumentException("No user named " + name);
        }
        return user;
    }

    /** "john.doe" gives "John Doe". */
    private static String fullNameOf(String name) {
        StringBuilder fullName = new StringBuilder();
        for (String part : name.trim().split("[._\\-\\s]+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (fullName.length() > 0) {
                fullName.append(' ');
            }
            fullName.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return fullName.length() > 0 ? fullName.toString() : name;
    }
}
