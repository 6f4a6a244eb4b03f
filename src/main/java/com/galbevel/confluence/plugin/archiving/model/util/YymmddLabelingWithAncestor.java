/*
 * Adds an ancestor id to a dated labeling; it is a boxed Long, so it may be null, and the
 * constructor accepts it without any check.
 */
package com.galbevel.confluence.plugin.archiving.model.util;

import java.util.Date;

/**
 * Label along with its date and ancestor.
 *   
 */
public class YymmddLabelingWithAncestor extends YymmddLabeling {

    private Long ancestorId;
    
    public YymmddLabelingWithAncestor(long labelableId, String labelName, String labeler, Date date, Long ancestorId) {
        super(labelableId, labelName, labeler, date);
        this.ancestorId = ancestorId;
    }
    
    public Long getAncestorId() {
        return ancestorId;
    }
    
}
