package com.atlassian.confluence.labels.service;

import java.util.Collection;

/**
 * Stand-in of the host: a command that takes a label off content: check, then execute.
 */
public interface RemoveLabelCommand {

    boolean isAuthorized();

    boolean isValid();

    void execute();

    /** The names of the labels the execution took off. */
    Collection<String> getRemovedLabels();
}
