package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;

/**
 * Stand-in of the host: puts labels (categories) on spaces.
 */
public interface SpaceLabelManager {

    /** Puts the label (a team label unless the name has another prefix) on the space description. */
    Label addLabel(Space space, String labelName);
}
