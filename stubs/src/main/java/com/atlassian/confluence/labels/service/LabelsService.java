package com.atlassian.confluence.labels.service;

import com.atlassian.user.User;

/**
 * Stand-in of the host: makes commands that add or remove labels on content for a user.
 */
public interface LabelsService {

    /** A command putting the labels (separated by spaces or commas; "my:x" for personal) on the content. */
    AddLabelsCommand newAddLabelCommand(String labelReferences, User user, long entityId);

    RemoveLabelCommand newRemoveLabelCommand(String labelReference, User user, long entityId);
}
