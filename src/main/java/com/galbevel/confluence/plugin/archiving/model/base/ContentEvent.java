package com.galbevel.confluence.plugin.archiving.model.base;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.galbevel.confluence.plugin.archiving.model.Anonymizable;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract content event.
 *   
 */
public abstract class ContentEvent implements Anonymizable<ContentEvent> {

    protected static final String SERIALIZATION_DELIMITER = "|+*+|";

    protected int id;
    protected long pageId;
    protected String originatorName;
    protected Date date;
    
    protected ContentEvent() {
    }

    /**
     * Expects at least four parts in serialize() order: id, page id, epoch millis, originator
     * name. Fewer parts or non-numeric leading parts throw. An empty originator name is read as
     * null (anonymous).
     */
    protected ContentEvent(String serialized) {
        String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(serialized, SERIALIZATION_DELIMITER);
        this.id = Integer.parseInt(parts[0]);
        this.pageId = Long.parseLong(parts[1]);
        this.date = new Date(Long.parseLong(parts[2]));
        this.originatorName = StringUtils.defaultIfEmpty(parts[3], null);
    }
    
    public int getId() {
        return id;
    }

    public long getPageId() {
        return pageId;
    }

    public String getOriginatorName() {
        return originatorName;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Example: id 5, page 123, date at millis 1000, originator "user" gives
     * "5|+*+|123|+*+|1000|+*+|user". A null date throws; a null (anonymous) originatorName is
     * written empty.
     */
    public String serialize() {
        return Joiner.on(SERIALIZATION_DELIMITER).useForNull("").join(id, pageId, date.getTime(), originatorName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, pageId, originatorName, date);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (getClass() != obj.getClass()) {
            return false;
        }
        else {
            final ContentEvent other = (ContentEvent) obj; 
            return Objects.equal(id, other.id) && Objects.equal(pageId, other.pageId)
                    && Objects.equal(originatorName, other.originatorName) && Objects.equal(date, other.date);
        }
    }
    
    @Override
    public String toString() {
        return String.format("Page#%d %s on %s", pageId, originatorName, date);
    }
    
}
