package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.standin.ContentStore;

/**
 * Stand-in of the host: the space label manager over the {@link ContentStore}; a space's labels
 * are the labels on its description, team labels unless the name says otherwise ("my:", "global:").
 */
public class DefaultSpaceLabelManager implements SpaceLabelManager {

    private final ContentStore store;

    public DefaultSpaceLabelManager(ContentStore store) {
        this.store = store;
    }

    @Override
    public Label addLabel(Space space, String labelName) {
        Label label = ContentStore.parseLabel(labelName, Namespace.TEAM);
        if (space == null || label == null) {
            return null;
        }
        if (space.getDescription() == null) {
            SpaceDescription description = new SpaceDescription();
            description.setSpace(space);
            space.setDescription(description);
            store.spaceChanged(space);
        }
        store.addLabel(space.getDescription(), label, ContentStore.currentUser());
        return store.findLabel(label);
    }
}
