package com.galbevel.confluence.plugin.archiving.model.type;

/**
 * Content archiving strategy type: how pages reach the archive space.
 * 
 */
public enum ContentArchivingStrategyType {

    /**
     * Constants carry no codes: they are stored and bound from forms by name(), so renaming one
     * stops older stored values from resolving.
     */
    MOVE,
    
    COPY_AND_TRASH,
    
    TRASH
    
}
