package com.galbevel.confluence.plugin.archiving.model.type;

/**
 * Page update event type.
 * 
 */
public enum PageUpdateEventType {

    EDITED("E", "edited"),
    
    ATTACHMENT_ADDED("A", "attachment added"),
    
    CHILD_UPDATED("C", "child page updated"),
    
    /**
     * Codes are what fromCode matches on and are one character long, the length of the TYPE
     * column; changing one stops older stored codes from resolving.
     */
    EXPLICITLY_EXPIRED("X", "marked as expired");
    
    private String code;
    private String text;
    
    /**
     * Retrieves update event type from its code.
     *
     * @param code The code.
     * @return the corresponding update event type.
     */
    public static PageUpdateEventType fromCode(String code) {
        for (PageUpdateEventType type : PageUpdateEventType.values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        // Also reached for a null code, since equals against null is false.
        throw new IllegalArgumentException("Unknown page update event type!");
    }
    
    private PageUpdateEventType(String code, String text) {
        this.code = code;
        this.text = text;
    }
    
    public String getCode() {
        return code;
    }
    
    /**
     * A short human text, read as "TEXT by USER WHEN".
     */
    public String getText() {
        return text;
    }

}
