/*
 * Accumulates a lifecycle run's space count, sent-email count and error messages, and folds
 * another instance's totals into this one through merge so that partial results can be combined.
 */
package com.galbevel.confluence.plugin.archiving.model.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps track of lifecycle statistics. 
 */
public abstract class AbstractContentLifecycleStats implements Serializable {
    
    private int spaces = 0;
    private int emailsSent = 0;
    private List<String> errors = new ArrayList<String>();
    
    public int getSpaces() {
        return spaces;
    }
    
    public void setSpaces(int spaces) {
        this.spaces = spaces;
    }

    public int getEmailsSent() {
        return emailsSent;
    }

    public void addEmailsSent(int newEmailsSent) {
        this.emailsSent += newEmailsSent;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Appends the given errors to the existing list, so errors already recorded are kept.
     */
    public void setErrors(Collection<String> errors) {
        this.errors.addAll(errors);
    }
    
    public void addError(String error) {
        errors.add(error);
    }
    
    /**
     * Mutates and returns this instance, for example 2 spaces merged with 3 gives 5, and the
     * other's errors are appended after this one's.
     */
    public AbstractContentLifecycleStats merge(AbstractContentLifecycleStats other) {
        spaces += other.spaces;
        emailsSent += other.emailsSent;
        errors.addAll(other.errors);
        return this;
    }
    
}
