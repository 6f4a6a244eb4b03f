package com.galbevel.confluence.plugin.archiving.service.strategy.replication;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.comparator.AttachmentComparator;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.comparator.CommentComparator;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.comparator.LabellingComparator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Provides methods to replicate a whole page including all its metadata to the archive.
 */
public class PageReplicator {
    private static Logger log = Logger.getLogger(PageReplicator.class);

    /**
     * Shared by the page copy in copyPage and the body synchronization in replicate(long, long).
     * addNewPageVersion uses DefaultSaveContext.SUPPRESS_NOTIFICATIONS instead.
     */
    private static final SaveContext SILENT_SAVE_CONTEXT = new DefaultSaveContext(true, true, true);

    // renamed titles are cut to this length before the unique suffix is appended
    public static final int RENAMED_PAGE_TITLE_PREFIX_MAX_LEN = 200;

    // fav labels
    private static final Set<String> NON_GLOBAL_NON_REPLICABLE_LABELS = new HashSet<String>(Arrays.asList(
            "favourite",
            "favorite"
    ));

    // noarchive labels + schedule labels + archive review labels
    private static final Set<String> GLOBAL_NON_REPLICABLE_LABELS = new HashSet<String>(Arrays.asList(
            "noarchive",
            "noarchive-single",
            "expire-\\d{2}\\/\\d{1,2}\\/\\d{1,2}",
            "expire-single-\\d{2}\\/\\d{1,2}\\/\\d{1,2}",
            "archive",
            "archive-single",
            "archive-\\d{2}\\/\\d{1,2}\\/\\d{1,2}",
            "archive-single-\\d{2}\\/\\d{1,2}\\/\\d{1,2}",
            "archive-review",
            "archive-update"
    ));

    /**
     * Global labels are tested against GLOBAL_NON_REPLICABLE_LABELS as regular expressions, and
     * non-global labels against NON_GLOBAL_NON_REPLICABLE_LABELS by exact name. So a global
     * "favourite" label is replicated, and so is a non-global "noarchive" label.
     */
    private static final Predicate<Label> replicableLabelsPredicate = new Predicate<Label>() {
        @Override
        public boolean apply(Label label) {
            String labelName = label.getName();

            if (Namespace.isGlobal(label)) {
                // String.matches needs the whole name to match. "archive-24/3/15" is excluded, but
                // "archive-foo" is not, and "archive" only excludes the bare name.
                for (String globalNonReplicableLabel : GLOBAL_NON_REPLICABLE_LABELS)
                    if (labelName.matches(globalNonReplicableLabel))
                        return false;
            }

            else {
                for (String nonGlobalNonReplicableLabel : NON_GLOBAL_NON_REPLICABLE_LABELS)
                    if (labelName.equals(nonGlobalNonReplicableLabel))
                        return false;
            }

            return true;
        }
    };
    private static final Predicate<Label> nonReplicableLabelsPredicate = Predicates.not(replicableLabelsPredicate);
    /**
     * Applies the label rule to labellings, so label comparison ignores the labels that
     * copyPageLabels never copies. Otherwise a source page carrying "archive" would always look
     * different from its copy.
     */
    private static final Predicate<Labelling> replicableLabellingsPredicate = new Predicate<Labelling>() {
        @Override
        public boolean apply(Labelling labelling) {
            return replicableLabelsPredicate.apply(labelling.getLabel());
        }
    };

    private AttachmentManager attachmentManager;
    private CommentManager commentManager;
    private ConfluenceIndexer indexer;
    private ContentPermissionManager contentPermissionManager;
    private LabelManager labelManager;
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private UserAccessor userAccessor;

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setCommentManager(CommentManager commentManager) {
        this.commentManager = commentManager;
    }

    public void setIndexer(ConfluenceIndexer indexer) {
        this.indexer = indexer;
    }

    public void setContentPermissionManager(ContentPermissionManager contentPermissionManager) {
        this.contentPermissionManager = contentPermissionManager;
    }

    public void setLabelManager(LabelManager labelManager) {
        this.labelManager = labelManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /**
     * Replicates the specified page to a given space and makes it child of a particular page.
     *
     * @param pageId gets replicated
     * @param targetSpaceKey target space
     * @param targetParentPageId target parent page. Use 0 for a top-level page
     */
    public Page replicate(long pageId, String targetSpaceKey, long targetParentPageId) {
        // copyPage saves newPage first. Permissions, comments, attachments and labels are then
        // attached to the saved page.
        Page page = pageManager.getPage(pageId);
        Page newPage = copyPage(page, targetSpaceKey, targetParentPageId, null);

        copyContentPermissionSets(page, newPage);
        copyPageComments(page, newPage);
        copyPageAttachments(page, newPage);
        copyPageLabels(page, newPage);

        return newPage;
    }

    /**
     * Synchronizes the specified source page to the target page.
     *
     * @param pageId source page
     * @param targetPageId target page
     */
    public Page replicate(long pageId, long targetPageId) {
        Page page = pageManager.getPage(pageId);
        Page targetPage = pageManager.getPage(targetPageId);

        // mirror the current state of the page
        if (!targetPage.getBodyAsString().equals(page.getBodyAsString())) {
            log.trace(String.format("Synchronizing content of <%s>", page.getTitle()));
            pageManager.saveNewVersion(targetPage, new Modification<Page>() {
                public void modify(Page pageToModify) {
                    pageToModify.setBodyAsString(page.getBodyAsString());
                    pageToModify.setLastModificationDate(page.getLastModificationDate());
                    pageToModify.setLastModifier(page.getLastModifier());
                }
            }, SILENT_SAVE_CONTEXT);
        }

        // Comments, attachments and labels are each replaced wholesale when any difference is
        // found, never merged. A single changed comment recreates all of them on the target.
        if (arePageCommentsDifferent(page, targetPage)) {
            log.trace(String.format("Synchronizing comments of <%s>", page.getTitle()));
            removeAllPageComments(targetPage);
            copyPageComments(page, targetPage);
        }

        if (arePageAttachmentsDifferent(page, targetPage)) {
            log.trace(String.format("Synchronizing attachments of <%s>", page.getTitle()));
            removeAllPageAttachments(targetPage);
            copyPageAttachments(page, targetPage);
        }

        if (arePageLabelsDifferent(page, targetPage)) {
            log.trace(String.format("Synchronizing labels of <%s>", page.getTitle()));
            // Removes every label on the target, including non-replicable ones such as favourites.
            // Only replicable labels come back.
            removeAllPageLabels(targetPage);
            copyPageLabels(page, targetPage);
        }

        return targetPage;
    }

    /**
     * Creates a page proxy, to be used as a placeholder.
     *
     * @param pageId gets proxied
     * @param targetSpaceKey target space
     * @param targetParentPageId target parent page
     * @param content of the proxy page
     */
    public Page createProxy(long pageId, String targetSpaceKey, long targetParentPageId, String content) {
        Page page = pageManager.getPage(pageId);
        // Only the page itself is created here. Permissions, comments, attachments and labels are
        // not copied to a proxy. A blank content falls back to the source body.
        return copyPage(page, targetSpaceKey, targetParentPageId, content);
    }

    private Page copyPage(Page page, String targetSpaceKey, long targetParentPageId, String content) {
        Space targetSpace = spaceManager.getSpace(targetSpaceKey);

        // determine the new parent of the archive
        Page targetParentPage = targetParentPageId != 0 ? pageManager.getPage(targetParentPageId) : null;

        // create the archive on top of the model
        Page newPage = new Page();
        newPage.setSpace(targetSpace);
        newPage.setParentPage(targetParentPage);
        newPage.setTitle(page.getTitle());
        newPage.setBodyAsString(StringUtils.isBlank(content) ? page.getBodyAsString() : content);

        ReplicationUtils.copyConfluenceEntityObjectProperties(page, newPage);

        // Adds the copy to the parent's in-memory child list before saving, so the parent reflects
        // the new child in this session.
        if (newPage.getParent() != null) {
            newPage.getParent().addChild(newPage);
        }
        pageManager.saveContentEntity(newPage, SILENT_SAVE_CONTEXT);

        // The copy of a home page becomes the home page of the target space, replacing whatever
        // was set there.
        if (page.isHomePage()) {
            targetSpace.setHomePage(newPage);
            spaceManager.saveSpace(targetSpace);
        }

        return newPage;
    }

    /**
     * @param pageId
     *            to be updated
     * @param versionComment
     *            to be set on the new version
     * @param recursively
     *            adds new version of its children pages, if any
     */
    public void addNewPageVersion(long pageId, final String versionComment, final boolean recursively) {
        log.debug(String.format("Adding new version to page #%d", pageId));

        // This lookup also runs for every child when recursing, so a missing child aborts the rest
        // of the walk with IllegalStateException.
        Page page = pageManager.getPage(pageId);
        if (page == null) {
            throw new IllegalStateException(String.format("Failed to find page #%d", pageId));
        }

        // save a new version carrying the version comment
        pageManager.saveNewVersion(page, new Modification<Page>() {
            public void modify(Page pageToModify) {
                pageToModify.setVersionComment(versionComment);
            }
        }, DefaultSaveContext.SUPPRESS_NOTIFICATIONS);

        // recursively
        if (recursively) {
            // Depth-first. Every descendant gets its own new version carrying the same comment.
            for (Page childPage : page.getChildren()) {
                addNewPageVersion(childPage.getId(), versionComment, recursively);
            }
        }
    }

    /**
     * Moves a page within its space.
     */
    public void move(Page page, Page targetParent) {
        // Checked only when assertions are enabled. A null targetParent moves the page to the top
        // level of its own space.
        assert targetParent == null || targetParent.getSpace().equals(page.getSpace()) : "This method moves a page within its space, use moveToSpace() to move the page to another space";

        if (targetParent != null)
            pageManager.movePageAsChild(page, targetParent);

        else
            pageManager.movePageToTopLevel(page, page.getSpace());
    }

    /**
     * Moves a page to another space. If a page with the same name exists in the space, it gets deleted and its children receive {@code page} as their new parent.
     *
     * @return true if the page has been overwritten
     */
    public boolean moveToSpace(Page page, Space targetSpace, Page targetParent) {
        assert
                (targetParent != null && targetSpace.equals(targetParent.getSpace()) && !page.getSpace().equals(targetParent.getSpace())) ||
                (targetParent == null && targetSpace != null && !page.getSpace().equals(targetSpace))
                : "This method moves a page to a another space, use move() within a space";

        // Conflicts are found by exact title in the target space.
        Page conflictingPage = pageManager.getPage(targetSpace.getKey(), page.getTitle());

        // shift titles to prepare the way
        if (conflictingPage != null) {
            // The conflicting page is renamed before the move, so page's title is free in the
            // target space.
            String uniqueTitle = createUniqueTitle(conflictingPage.getTitle());
            pageManager.renamePage(conflictingPage, uniqueTitle);
        }

        // new parent?
        if (targetParent != null) {
            pageManager.movePageAsChild(page, targetParent);
        }

        // top-level
        else {
            // Read before the move, while the page still belongs to its source space.
            boolean isHomePage = page.isHomePage();

            pageManager.movePageToTopLevel(page, targetSpace);

            if (isHomePage) {
                targetSpace.setHomePage(page);
                spaceManager.saveSpace(targetSpace);
            }
        }

        // remove the labels that must not be replicated
        removeNonReplicableLabels(page);

        // all children of a previous page should move to the same level as page
        if (conflictingPage != null) {
            // Order matters: the children are reparented under page first. silentlyRemove then
            // trashes an empty page, so its own moveChildrenUp has nothing left to move.
            pageManager.moveChildrenToNewParent(conflictingPage, page);
            // done moving children
            silentlyRemove(conflictingPage);
        }

        return conflictingPage != null;
    }

    /**
     * Moves all children up one level.
     */
    public void moveChildrenUp(Page page) {
        if (CollectionUtils.isNotEmpty(page.getChildren())) {
            // Old parent will become new parent
            Page parent = page.getParent();
            boolean hadParent = parent != null;

            // Move all children to upper level
            while (page.hasChildren()) {
                if (hadParent) {
                    pageManager.movePageAsChild(page.getChildren().get(0), parent);
                }
                else {
                    // Without a parent, the children become top-level pages of page's own space.
                    pageManager.movePageToTopLevel(page.getChildren().get(0), page.getSpace());
                }
            }
        }
    }

    /**
     * Moves the page to the trash and removes it from the index.
     */
    public void silentlyRemove(Page page) {
        // move the children up before removing the page
        moveChildrenUp(page);

        // put page in trash
        page.trash();

        // update the space if the page just vanished was the home page
        Space space = page.getSpace();
        // Only the in-memory space is updated here; the space is not saved in this method.
        if (page.equals(space.getHomePage()))
            space.setHomePage(null);

        // unindex page and attachments
        indexer.unIndexIncludingDependents(page);
    }

    /**
     * Only VIEW and EDIT restrictions are copied. Each entry is recreated for the target page
     * rather than reusing the source's permission objects.
     */
    private void copyContentPermissionSets(Page fromPage, Page toPage) {
        ContentPermissionSet permissionSet = fromPage.getContentPermissionSet(ContentPermission.VIEW_PERMISSION);
        if (permissionSet != null)
            addContentPermissionSet(toPage, permissionSet);

        permissionSet = fromPage.getContentPermissionSet(ContentPermission.EDIT_PERMISSION);
        if (permissionSet != null)
            addContentPermissionSet(toPage, permissionSet);
    }

    private void addContentPermissionSet(Page page, ContentPermissionSet permissionSet) {
        for (ContentPermission contentPermission : permissionSet) {
            ContentPermission newContentPermission;
            if (contentPermission.isUserPermission())
                newContentPermission = ContentPermission.createUserPermission(contentPermission.getType(), contentPermission.getUserSubject());
            else
                newContentPermission = ContentPermission.createGroupPermission(contentPermission.getType(), contentPermission.getGroupName());

            contentPermissionManager.addContentPermission(newContentPermission, page);
        }
    }

    private boolean arePageCommentsDifferent(Page page1, Page page2) {
        return !ModelUtils.equalCollections(page1.getComments(), page2.getComments(), CommentComparator.INSTANCE);
    }

    private void removeAllPageComments(Page page) {
        // Ids are collected first, so removal does not change the comment list while it is being
        // iterated.
        List<Long> commentIds = new ArrayList<Long>(page.getComments().size());
        for (Comment comment : page.getComments())
            commentIds.add(comment.getId());

        for (Long commentId : commentIds)
            commentManager.removeCommentFromObject(commentId);
    }

    private void copyPageComments(Page fromPage, Page toPage) {
        List<Comment> comments = fromPage.getComments();
        Map<Long, Comment> idToNewComment = new HashMap<Long, Comment>();

        // Relies on getComments listing a parent before its replies. A reply whose parent has not
        // been copied yet gets a null parent and becomes a top-level comment.
        for (Comment comment : comments) {
            // find new parent if any
            Comment newParent = null;
            if (comment.getParent() != null) {
                Long parentId = new Long(comment.getParent().getId());
                newParent = idToNewComment.get(parentId);
            }

            // create new comment with the same props
            // @mentions are replaced by the names of the mentioned users
            String originalComment = comment.getBodyAsString();
            String rewrittenComment = rewriteTextByRemovingMentions(originalComment);
            Comment newComment = commentManager.addCommentToObject(toPage, newParent, rewrittenComment);
            ReplicationUtils.copyConfluenceEntityObjectProperties(comment, newComment);

            // remember mapping to new comment
            idToNewComment.put(comment.getId(), newComment);
        }
    }

    private boolean arePageAttachmentsDifferent(Page page1, Page page2) {
        return !ModelUtils.equalCollections(page1.getAttachments(), page2.getAttachments(), AttachmentComparator.INSTANCE);
    }

    @SuppressWarnings("rawtypes")
    private void removeAllPageAttachments(Page page) {
        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(page);
        attachmentManager.removeAttachments(attachments);
    }

    private void copyPageAttachments(Page fromPage, Page toPage) {
        // Only the latest version of each attachment is copied. The copy starts again at version 1
        // without history.
        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(fromPage);
        for (Attachment attachment : attachments) {
            // get the attachment data stream
            InputStream data = attachmentManager.getAttachmentData(attachment);
            if (data != null) {
                // detect a file size that differs from the stream length
                long bytesAvailable = ReplicationUtils.countInputStreamBytes(data);
                if (bytesAvailable != attachment.getFileSize()) {
                    log.warn(String.format("Attachment <%s> has filesize %d but its stream has %d bytes available",
                            attachment, attachment.getFileSize(), bytesAvailable));
                }

                // create a copy
                Attachment newAttachment = new Attachment();
                newAttachment.setFileName(attachment.getFileName());
                // use the counted filesize if available, else use the stated one
                newAttachment.setFileSize(bytesAvailable != -1 ? bytesAvailable : attachment.getFileSize());
                newAttachment.setContentType(attachment.getContentType());
                newAttachment.setComment(attachment.getComment());
                newAttachment.setAttachmentVersion(new Integer(1));
                newAttachment.setContent(toPage);

                // get a fresh input stream, the first one has been consumed by counting
                InputStream data2 = attachmentManager.getAttachmentData(attachment);

                // reflect in the local model as well as in the database
                try {
                    ReplicationUtils.copyConfluenceEntityObjectProperties(attachment, newAttachment);
                    // A null previous version makes this a brand-new attachment. A failure is
                    // logged and skipped, so the remaining attachments are still copied.
                    attachmentManager.saveAttachment(newAttachment, null, data2);
                }
                catch (Exception ex) {
                    log.error("Failed to copy attachment <" + attachment + "> from <" + fromPage + "> to <" + toPage + ">", ex);
                }
                finally {
                    // close both streams
                    IOUtils.closeQuietly(data);
                    IOUtils.closeQuietly(data2);
                }
            }

            else
                log.warn("Attachment <" + attachment + "> has null data");
        }
    }

    private boolean arePageLabelsDifferent(Page page1, Page page2) {
        return !ModelUtils.equalCollections(filterReplicableLabellings(page1.getLabellings()), filterReplicableLabellings(page2.getLabellings()), LabellingComparator.INSTANCE);
    }

    private void removeAllPageLabels(Page page) {
        labelManager.removeAllLabels(page);
    }

    private void removeNonReplicableLabels(Page page) {
        List<Label> nonReplicableLabels = filterNonReplicableLabels(page.getLabels());
        if (!nonReplicableLabels.isEmpty())
            labelManager.removeLabels(page, nonReplicableLabels);
    }

    private void copyPageLabels(Page fromPage, Page toPage) {
        // copy the labels to the target page
        List<Label> replicableLabels = filterReplicableLabels(fromPage.getLabels());
        for (Label label : replicableLabels) {
            // Any result other than 1 is only logged. The remaining labels are still added.
            if (labelManager.addLabel(toPage, label) != 1) {
                log.warn(String.format("Adding label <%s> to page <%s> failed", label.getName(), toPage.getTitle()));
            }
        }
    }

    /**
     * For example, a 250-character title keeps 200 characters, plus " toBeDeleted_" (13) and a
     * 13-digit millisecond stamp, giving 226 characters.
     */
    private static String createUniqueTitle(String title) {
        if (title.length() > RENAMED_PAGE_TITLE_PREFIX_MAX_LEN)
            title = title.substring(0, RENAMED_PAGE_TITLE_PREFIX_MAX_LEN);
        return title + " toBeDeleted_" + System.currentTimeMillis();
    }

    /**
     * The filters return new mutable lists, not views of the input.
     */
    static List<Label> filterReplicableLabels(List<Label> labels) {
        return new ArrayList<Label>(Collections2.filter(labels, replicableLabelsPredicate));
    }

    static List<Label> filterNonReplicableLabels(List<Label> labels) {
        return new ArrayList<Label>(Collections2.filter(labels, nonReplicableLabelsPredicate));
    }

    static List<Labelling> filterReplicableLabellings(List<Labelling> labellings) {
        return new ArrayList<Labelling>(Collections2.filter(labellings, replicableLabellingsPredicate));
    }

    /**
     * Replaces user mentions with the names of the mentioned users.
     */
    private String rewriteTextByRemovingMentions(String text) {
        // For example, a link such as <ac:link><ri:user ri:userkey="k" /></ac:link> becomes the
        // user's name, or "k" when no user has that key. The userkey attribute wins over the
        // username attribute. A null text comes back as null.
        String rewrittenText = text;
        int startFrom = 0;

        // search for mentions
        while (true) {
            // find either by key or by name
            int start = StringUtils.indexOf(rewrittenText, "<ac:link><ri:user", startFrom);
            if (start == -1)
                break;
            int end = StringUtils.indexOf(rewrittenText, "</ac:link>", start);
            if (end != -1) {
                // extract the mention
                String mentionLink = rewrittenText.substring(start, end + "</ac:link>".length());

                String replaceWith = null;

                // find and resolve the target user of the mention
                String userKey = StringUtils.substringBetween(mentionLink, "ri:userkey=\"", "\"");
                if (StringUtils.isNotBlank(userKey)) {
                    ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
                    replaceWith = user != null ? user.getName() : userKey;
                }

                else {
                    String userName = StringUtils.substringBetween(mentionLink, "ri:username=\"", "\"");
                    if (StringUtils.isNotBlank(userName))
                        replaceWith = userName;
                }

                // remove the mention by resolving it's target user name instead
                if (replaceWith != null) {
                    // Replaces every identical occurrence at once.
                    rewrittenText = StringUtils.replace(rewrittenText, mentionLink, replaceWith);
                }
            }

            // go on searching
            ++startFrom;
        }

        return rewrittenText;
    }

}
