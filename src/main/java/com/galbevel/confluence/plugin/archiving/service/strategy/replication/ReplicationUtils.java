/*
 * Static helpers for replication. One copies the creation and modification dates, creator and last
 * modifier from one entity to another; when both entities are comments, it also copies their
 * content properties. Another counts a stream's bytes by draining the stream into a sink that
 * discards them, and returns -1 if reading fails.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy.replication;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.content.ContentProperty;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Comment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

/**
 * Provides helper methods.
 */
abstract class ReplicationUtils {
    private static Logger log = Logger.getLogger(ReplicationUtils.class);

    /**
     * Copies properties of a given {@code ConfluenceEntityObject} to a new {@code ConfluenceEntityObject}.
     */
    static void copyConfluenceEntityObjectProperties(ConfluenceEntityObject from, ConfluenceEntityObject to) {
        to.setCreationDate(from.getCreationDate());
        to.setLastModificationDate(from.getLastModificationDate());
        to.setCreator(from.getCreator());
        to.setLastModifier(from.getLastModifier());

        // copy content properties
        if (from instanceof Comment && to instanceof Comment) {
            // Only comment pairs get their content properties copied; pages and attachments get
            // only the four fields above.
            setContentPropertiesFrom((Comment)from, (Comment)to);
        }
    }

    /**
     * @return bytes in the stream, or -1 if reading the stream fails. The stream gets closed.
     */
    public static long countInputStreamBytes(InputStream in) {
        OutputStream out = new NullOutputStream();
        try {
            return FileCopyUtils.copy(in, out);
        }
        catch (IOException ex) {
            log.error("Failed to count input stream bytes", ex);
            return -1;
        }
        finally {
            // The stream is closed even after a successful count, so a caller that needs the data
            // must open a new stream.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    static void setContentPropertiesFrom(ContentEntityObject from, ContentEntityObject to) {
        List<ContentProperty> savedProperties = to.getProperties().asList();
        // The target's list is cleared before the source's deep clones are added, so its earlier
        // entries are replaced rather than kept beside the copies.
        savedProperties.clear();
        savedProperties.addAll(ContentProperties.deepClone(from.getProperties()).asList());
    }
}
