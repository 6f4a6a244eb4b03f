/*
 * Holds the id of a labelled item, the label name and the labeler's name, fixed at construction
 * because there are no setters.
 */
package com.galbevel.confluence.plugin.archiving.model.util;

/**
 * Keeps labelable id, labeler name, and label's basic info;
 *   
 */
public class Labeling {

    private long labelableId;
    private String labelName;
    private String labeler;
    
    public Labeling(long labelableId, String labelName, String labeler) {
        this.labelableId = labelableId;
        this.labelName = labelName;
        this.labeler = labeler;
    }
    
    public long getLabelableId() {
        return labelableId;
    }
    public String getLabelName() {
        return labelName;
    }
    public String getLabeler() {
        return labeler;
    }

}
