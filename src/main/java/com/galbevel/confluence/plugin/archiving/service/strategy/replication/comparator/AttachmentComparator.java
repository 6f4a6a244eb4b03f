/*
 * Compares two attachments by file name, file size, comment and creator user key. It returns 0
 * only when all four match and 1 as soon as one differs, so it never returns a negative value. A
 * shared INSTANCE is provided because the comparator holds no state.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy.replication.comparator;

import com.atlassian.confluence.pages.Attachment;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class AttachmentComparator implements Comparator<Attachment> {

    public static final AttachmentComparator INSTANCE = new AttachmentComparator();

    @Override
    public int compare(Attachment o1, Attachment o2) {
        if(!StringUtils.equals(o1.getFileName(), o2.getFileName())) {
            return 1;
        }

        if(o1.getFileSize() != o2.getFileSize()) {
            return 1;
        }

        if(!StringUtils.equals(o1.getComment(), o2.getComment())) {
            return 1;
        }

        // Two null creators count as a match. One null creator, or two creators with different
        // keys, count as a difference.
        if((o1.getCreator() == null && o2.getCreator() != null) ||
                (o1.getCreator() != null && o2.getCreator() == null) ||
                (o1.getCreator() != null && o2.getCreator() != null && !o1.getCreator().getKey().equals(o2.getCreator().getKey()))) {
            return 1;
        }

        return 0;
    }
}
