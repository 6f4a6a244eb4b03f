package com.galbevel.confluence.plugin.archiving.model.base;

/**
 * Represents the fact that the object has an id. 
 *
 * @param <T> the id type.
 */
public interface Identifiable<T extends Number> {

    /**
     * @return the id.
     */
    T getId();
    
}
