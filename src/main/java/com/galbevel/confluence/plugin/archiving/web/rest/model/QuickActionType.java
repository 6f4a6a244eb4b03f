package com.galbevel.confluence.plugin.archiving.web.rest.model;

/**
 * Quick action types offered on a page. The code is the lower-case name: it keys the actions and
 * fills the primary and secondary action lists sent to the client as JSON. Except for UPDATE and
 * JUMP, it is also the name of the ArchivingQuickAction method that performs the action.
 */
public enum QuickActionType {

    DISCUSS("discuss"),
    UPDATE("update"),
    CONFIRM("confirm"),
    EXPIRE("expire"),
    UNEXPIRE("unexpire"),
    ARCHIVE("archive"),
    UNARCHIVE("unarchive"),
    JUMP("jump"),
    INCLUDE("include"),
    EXCLUDE("exclude");

    private String code;

    private QuickActionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
