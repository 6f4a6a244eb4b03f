package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;

import java.util.List;

/**
 * Stand-in of the host: puts labels on content and finds content and spaces by label.
 */
public interface LabelManager {

    /** Returned by {@link #addLabel} when the label was added. */
    int LABEL_ADDED = 1;
    /** Returned by {@link #addLabel} when the entity already had the label. */
    int LABEL_NOT_ADDED = 0;

    /** The stored label of this name ("my:x", "team:x" or a global name), or null if unknown. */
    Label getLabel(String name);

    /** Puts the label on, owned by the current user: {@link #LABEL_ADDED} or {@link #LABEL_NOT_ADDED}. */
    int addLabel(Labelable object, Label label);

    void removeLabel(Labelable object, Label label);

    void removeLabels(Labelable object, List<Label> labels);

    void removeAllLabels(Labelable object);

    /** The current content of the space that carries the label. */
    List<? extends Labelable> getCurrentContentForLabelAndSpace(Label label, String spaceKey);

    /** The distinct labels on the current content (pages, comments, attachments) of the space. */
    List<Label> getLabelsInSpace(String spaceKey);

    /** The team labels (space categories) in use, sorted. */
    List<Label> getTeamLabels();

    /** The spaces whose description carries the label. */
    List<Space> getSpacesWithLabel(Label label);
}
