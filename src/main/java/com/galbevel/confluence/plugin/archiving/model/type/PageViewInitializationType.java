package com.galbevel.confluence.plugin.archiving.model.type;

/**
 * Page view initialization type.
 * 
 */
public enum PageViewInitializationType {

    /**
     * Constants carry no codes, so their name() and ordinal are all that identify them.
     */
    NONE,
    
    LAST_UPDATE,
    
    FIXED
    
}
