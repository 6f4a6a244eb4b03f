/*
 * Serializable snapshot of a Space's key, name and creator name, used as the space key of the
 * reduced maps. Equality and hashing use the key and the name. DataReducer sorts spaces by those
 * same two fields, so its TreeSets and the hash-based maps agree on which spaces are the same.
 */
package com.galbevel.confluence.plugin.archiving.service.support.reduce;

import com.atlassian.confluence.spaces.Space;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LightSpace implements Serializable {

    private String key;
    private String name;
    private String creatorName;

    public static LightSpace fromSpace(Space space) {
        return new LightSpace(space);
    }

    /**
     * One snapshot per space, in the collection's iteration order; duplicates are not removed.
     */
    public static List<LightSpace> fromSpaces(Collection<Space> spaces) {
        List<LightSpace> lightSpaces = new ArrayList<>(spaces.size());
        for (Space space : spaces) {
            lightSpaces.add(LightSpace.fromSpace(space));
        }
        return lightSpaces;
    }


    private LightSpace(Space space) {
        this.key = space.getKey();
        this.name = space.getName();
        // A space with no creator gives a null creatorName instead of failing.
        this.creatorName = space.getCreator() != null ? space.getCreator().getName() : null;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getCreatorName() {
        return creatorName;
    }


    @Override
    public int hashCode() {
        // creatorName is left out. A renamed space gives a snapshot unequal to one taken before
        // the rename.
        return Objects.hashCode(key, name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        LightSpace other = (LightSpace) obj;
        return Objects.equal(key, other.key)
                && Objects.equal(name, other.name);
    }

    @Override
    public String toString() {
        return String.format("LightSpace %s \"%s\"", key, name);
    }
}
