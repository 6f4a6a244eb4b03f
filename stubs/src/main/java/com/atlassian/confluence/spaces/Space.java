package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host: a space (key, name, description, home page, status, type and the
 * permissions granted in it). The space manager stores it; the object is the stored state.
 */
public class Space extends ConfluenceEntityObject {

    private String key;
    private String name;
    private SpaceDescription description;
    private Page homePage;
    private SpaceStatus spaceStatus = SpaceStatus.CURRENT;
    private SpaceType spaceType = SpaceType.GLOBAL;
    private final List<SpacePermission> permissions = new ArrayList<>();

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The description (its labels are the space labels); may be null. */
    public SpaceDescription getDescription() {
        return description;
    }

    public void setDescription(SpaceDescription description) {
        this.description = description;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }

    public SpaceStatus getSpaceStatus() {
        return spaceStatus;
    }

    public void setSpaceStatus(SpaceStatus spaceStatus) {
        this.spaceStatus = spaceStatus;
    }

    public boolean isArchived() {
        return SpaceStatus.ARCHIVED.equals(spaceStatus);
    }

    public SpaceType getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(SpaceType spaceType) {
        this.spaceType = spaceType;
    }

    public boolean isGlobal() {
        return SpaceType.GLOBAL.equals(spaceType);
    }

    /**
     * The permissions granted in this space: the live list, kept by the space permission manager
     * (it adds and removes entries here).
     */
    public List<SpacePermission> getPermissions() {
        return permissions;
    }

    /** Stand-in plumbing: adds a permission to this space (the space permission manager calls this). */
    public void addPermission(SpacePermission permission) {
        synchronized (permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    /** Stand-in plumbing: removes a permission from this space. */
    public void removePermission(SpacePermission permission) {
        synchronized (permissions) {
            permissions.remove(permission);
        }
    }

    public String getUrlPath() {
        return "/display/" + key;
    }

    @Override
    public String toString() {
        return "Space#" + getId() + " " + key;
    }
}
