package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Labelling;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host: an entity that can carry labels. It keeps its labellings (one per label
 * and owning user); the label manager adds and removes them.
 */
public abstract class AbstractLabelableEntityObject extends ConfluenceEntityObject implements Labelable {

    private final List<Labelling> labellings = new ArrayList<>();

    /** The distinct labels on this entity, in the order they were added (a new list). */
    @Override
    public List<Label> getLabels() {
        List<Label> labels = new ArrayList<>();
        synchronized (labellings) {
            for (Labelling labelling : labellings) {
                if (!labels.contains(labelling.getLabel())) {
                    labels.add(labelling.getLabel());
                }
            }
        }
        return labels;
    }

    /** The labellings on this entity (a new list). */
    @Override
    public List<Labelling> getLabellings() {
        synchronized (labellings) {
            return new ArrayList<>(labellings);
        }
    }

    /** Stand-in plumbing: attaches a labelling (the label manager calls this). */
    public void addLabelling(Labelling labelling) {
        synchronized (labellings) {
            labellings.add(labelling);
        }
    }

    /** Stand-in plumbing: detaches a labelling (the label manager calls this). */
    public boolean removeLabelling(Labelling labelling) {
        synchronized (labellings) {
            return labellings.remove(labelling);
        }
    }
}
