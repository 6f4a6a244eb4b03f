package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support;

/**
 * Adds the owning space key. Ordering still comes only from the inherited date comparison.
 */
@Deprecated
public class GlobalContentArchivingEvent extends ContentArchivingEvent {

    private String spaceKey;

    public GlobalContentArchivingEvent(String spaceKey, ContentArchivingEvent event) {
        super(event.getDate(), event.getType(), event.getUser(), event.getActionToPageIds());
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

}
