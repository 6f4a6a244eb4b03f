package com.galbevel.confluence.plugin.archiving.model.type;

/**
 * Archiving event type.
 * 
 *   
 */
public enum ArchivingEventType {

    ARCHIVED("A"),
    
    EXPIRED("E"),
    
    SKIPPED("S"),
    
    /**
     * Codes are what fromCode matches on; changing one stops older stored codes from resolving.
     */
    UPDATED("U");
    
    private String code;
    
    /**
     * Retrieves event type from its code.
     *
     * @param code The code.
     * @return the corresponding event type.
     */
    public static ArchivingEventType fromCode(String code) {
        for (ArchivingEventType type : ArchivingEventType.values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        // Also reached for a null code, since equals against null is false.
        throw new IllegalArgumentException("Unknown event type!");
    }
    
    private ArchivingEventType(String code) {
        this.code = code;
    }
    
    public String getCode() {
        return code;  
    }

}
