package com.atlassian.confluence.labels;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

/**
 * Stand-in of the host: a label put on a labelable entity by a user.
 */
public class Labelling {

    private long id;
    private final Label label;
    private final Labelable labelable;
    private final ConfluenceUser owningUser;
    private final Date creationDate;

    public Labelling(Label label, Labelable labelable, ConfluenceUser owningUser) {
        this.label = label;
        this.labelable = labelable;
        this.owningUser = owningUser;
        this.creationDate = new Date();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Label getLabel() {
        return label;
    }

    /** The user who put the label on, or null. */
    public ConfluenceUser getOwningUser() {
        return owningUser;
    }

    /** The name of the user who put the label on, or null. */
    public String getUser() {
        return owningUser != null ? owningUser.getName() : null;
    }

    @Override
    public String toString() {
        return "Labelling#" + id + "[" + label + " by " + getUser() + "]";
    }
}
