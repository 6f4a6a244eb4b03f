package com.galbevel.confluence.plugin.archiving.model.base;

/**
 * Contains space and page count methods and logic.
 */
public interface SpaceAndPageCountingStats {

    public int getSpaceCount();
    public int getPageCount();
    /**
     * The default implementation returns zero for a space key never added.
     */
    public int getPageCountBySpace(String spaceKey);

}
