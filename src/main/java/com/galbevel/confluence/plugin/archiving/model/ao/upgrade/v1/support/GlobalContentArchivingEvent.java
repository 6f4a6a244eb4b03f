package com.galbevel.confluence.plugin.archiving.model.ao.upgrade.v1.support;

/**
 * Adds the owning space key. Events of one date are ordered by space key, so that events of
 * different spaces at the same instant all stay in a sorted set.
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

    @Override
    public int compareTo(ContentArchivingEvent o) {
        int c = super.compareTo(o);
        if (c == 0 && o instanceof GlobalContentArchivingEvent) {
            c = spaceKey.compareTo(((GlobalContentArchivingEvent) o).getSpaceKey());
        }
        return c;
    }

}
