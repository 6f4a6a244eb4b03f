/*
 * Extends a labeling with a date that hasPassed compares against the current clock.
 */
package com.galbevel.confluence.plugin.archiving.model.util;

import java.util.Date;

/**
 * Label along with its date.
 *   
 */
public class YymmddLabeling extends Labeling {
    
    private Date date;
    
    public YymmddLabeling(long labelableId, String labelName, String labeler, Date date) {
        super(labelableId, labelName, labeler);
        this.date = date;
    }
    
    public Date getDate() {
        return date;
    }
    
    /**
     * A null date never counts as passed, and neither does a date equal to the current
     * millisecond.
     */
    public boolean hasPassed() {
        return (date != null) && (date.getTime() < System.currentTimeMillis());
    }
    
}
