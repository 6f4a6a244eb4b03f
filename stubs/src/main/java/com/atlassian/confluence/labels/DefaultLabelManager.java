/*
 * Each query scans the ContentStore: content queries filter its latest content through inSpace,
 * space queries read each space description's labels, and TreeSets make label lists distinct and
 * sorted by name then namespace. Removing copies the label list first, as the store may change it
 * while walked.
 */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.standin.ContentStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in of the host: the label manager over the {@link ContentStore}. Labels put on content
 * are owned by the current user; labels on a space description are the space's labels.
 */
public class DefaultLabelManager implements LabelManager {

    private final ContentStore store;

    public DefaultLabelManager(ContentStore store) {
        this.store = store;
    }

    @Override
    public Label getLabel(String name) {
        return store.findLabel(ContentStore.parseLabel(name, Namespace.GLOBAL));
    }

    @Override
    public int addLabel(Labelable object, Label label) {
        if (object == null || label == null || label.getName() == null || label.getName().trim().isEmpty()) {
            return LABEL_NOT_ADDED;
        }
        return store.addLabel(object, label, ContentStore.currentUser()) ? LABEL_ADDED : LABEL_NOT_ADDED;
    }

    @Override
    public void removeLabel(Labelable object, Label label) {
        if (object != null && label != null) {
            store.removeLabel(object, label);
        }
    }

    @Override
    public void removeLabels(Labelable object, List<Label> labels) {
        for (Label label : new ArrayList<>(labels)) {
            removeLabel(object, label);
        }
    }

    @Override
    public void removeAllLabels(Labelable object) {
        if (object != null) {
            removeLabels(object, object.getLabels());
        }
    }

    /** The current latest-version content (pages, comments, attachments) of the space that carries the label. */
    @Override
    public List<? extends Labelable> getCurrentContentForLabelAndSpace(Label label, String spaceKey) {
        if (label == null || spaceKey == null) {
            return Collections.emptyList();
        }
        return store.findLatest(ContentEntityObject.class, content -> inSpace(content, spaceKey)
                && content.getLabels().contains(label));
    }

    @Override
    public List<Label> getLabelsInSpace(String spaceKey) {
        TreeSet<Label> labels = new TreeSet<>();
        if (spaceKey != null) {
            for (ContentEntityObject content : store.findLatest(ContentEntityObject.class, c -> inSpace(c, spaceKey))) {
                labels.addAll(content.getLabels());
            }
        }
        return new ArrayList<>(labels);
    }

    @Override
    public List<Label> getTeamLabels() {
        TreeSet<Label> labels = new TreeSet<>();
        for (Space space : store.getSpaces()) {
            if (space.getDescription() != null) {
                for (Label label : space.getDescription().getLabels()) {
                    if (Namespace.isTeam(label)) {
                        labels.add(label);
                    }
                }
            }
        }
        return new ArrayList<>(labels);
    }

    @Override
    public List<Space> getSpacesWithLabel(Label label) {
        List<Space> spaces = new ArrayList<>();
        for (Space space : store.getSpaces()) {
            if (space.getDescription() != null && space.getDescription().getLabels().contains(label)) {
                spaces.add(space);
            }
        }
        return spaces;
    }

    /**
     * Only current versions count, space descriptions are left out, and keys match ignoring case.
     */
    private static boolean inSpace(ContentEntityObject content, String spaceKey) {
        if (!content.isCurrent() || content instanceof SpaceDescription) {
            return false;
        }
        Space space = ContentStore.spaceOf(content);
        return space != null && spaceKey.equalsIgnoreCase(space.getKey());
    }
}
