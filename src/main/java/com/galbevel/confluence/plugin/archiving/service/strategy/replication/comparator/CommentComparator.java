/*
 * Compares two comments by their body text and the key of their creator. It returns 0 when both
 * match and 1 otherwise, never a negative value. Null bodies are equal to each other under
 * StringUtils.equals.
 */
package com.galbevel.confluence.plugin.archiving.service.strategy.replication.comparator;

import com.atlassian.confluence.pages.Comment;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class CommentComparator implements Comparator<Comment> {

    public static CommentComparator INSTANCE = new CommentComparator();

    @Override
    public int compare(Comment o1, Comment o2) {
        if(!StringUtils.equals(o1.getBodyAsString(), o2.getBodyAsString())) {
            return 1;
        }

        // Both creators null is a match; exactly one null, or different user keys, is a
        // difference.
        if((o1.getCreator() == null && o2.getCreator() != null) ||
                (o1.getCreator() != null && o2.getCreator() == null) ||
                (o1.getCreator() != null && o2.getCreator() != null && !o1.getCreator().getKey().equals(o2.getCreator().getKey()))) {
            return 1;
        }

        return 0;
    }
}
