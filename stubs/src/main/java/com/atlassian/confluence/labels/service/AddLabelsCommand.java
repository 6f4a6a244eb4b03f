package com.atlassian.confluence.labels.service;

import com.atlassian.confluence.labels.Label;

import java.util.Collection;

/**
 * Stand-in of the host: a command that puts labels on content: check, then execute.
 */
public interface AddLabelsCommand {

    boolean isAuthorized();

    boolean isValid();

    void execute();

    /** The labels the execution put on (those the content had already are left out). */
    Collection<Label> getAddedLabels();
}
