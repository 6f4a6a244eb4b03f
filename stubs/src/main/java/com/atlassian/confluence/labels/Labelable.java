package com.atlassian.confluence.labels;

import java.util.List;

/**
 * Stand-in of the host: something that can carry labels.
 */
public interface Labelable {

    List<Label> getLabels();

    List<Labelling> getLabellings();
}
