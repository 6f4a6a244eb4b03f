package com.atlassian.confluence.labels.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.standin.ContentStore;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in of the host: the labels service over the {@link ContentStore}. A command is authorised
 * for a logged-in user (not null) who may edit the current content; it is valid when the content exists and
 * every label name is well formed (not blank, none of the characters {@code :;,?&[]()#^*@!<>}
 * after the optional namespace prefix). Names are lower-cased. Executing really adds or removes
 * the labels, owned by the given user.
 */
public class DefaultLabelsService implements LabelsService {

    private static final String INVALID_CHARACTERS = ":;,?&[]()#^*@!<>";

    private final ContentStore store;
    private final PermissionManager permissionManager;

    public DefaultLabelsService(ContentStore store, PermissionManager permissionManager) {
        this.store = store;
        this.permissionManager = permissionManager;
    }

    @Override
    public AddLabelsCommand newAddLabelCommand(String labelReferences, User user, long entityId) {
        return new AddCommand(labelReferences, user, entityId);
    }

    @Override
    public RemoveLabelCommand newRemoveLabelCommand(String labelReference, User user, long entityId) {
        return new RemoveCommand(labelReference, user, entityId);
    }

    /** The labels the references name, or null when one of them is malformed or there are none. */
    static List<Label> parse(String references) {
        if (references == null || references.trim().isEmpty()) {
            return null;
        }
        List<Label> labels = new ArrayList<>();
        for (String reference : references.trim().split("[\\s,]+")) {
            Label label = ContentStore.parseLabel(reference.toLowerCase(Locale.ROOT), Namespace.GLOBAL);
            if (label == null || !isWellFormed(label.getName())) {
                return null;
            }
            if (!labels.contains(label)) {
                labels.add(label);
            }
        }
        return labels;
    }

    private static boolean isWellFormed(String name) {
        if (name == null || name.trim().isEmpty() || name.length() > 255) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (INVALID_CHARACTERS.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    private ContentEntityObject content(long entityId) {
        return store.getContent(entityId);
    }

    private static ConfluenceUser asConfluenceUser(User user) {
        return user instanceof ConfluenceUser ? (ConfluenceUser) user : ContentStore.currentUser();
    }

    /** Stand-in of the host: what both label commands share: the labels' reference, the user and the content. */
    private abstract class LabelCommand {

        final String references;
        final User user;
        final long entityId;
        boolean executed;

        LabelCommand(String references, User user, long entityId) {
            this.references = references;
            this.user = user;
            this.entityId = entityId;
        }

        public boolean isAuthorized() {
            ContentEntityObject content = content(entityId);
            return user != null && content != null && content.isCurrent()
                    && permissionManager.hasPermission(user, Permission.EDIT, content);
        }

        /** Applies the command to each referenced label, once. */
        public void execute() {
            if (executed) {
                return;
            }
            executed = true;
            ContentEntityObject content = content(entityId);
            List<Label> labels = parse(references);
            if (content == null || labels == null) {
                throw new IllegalStateException("Invalid " + getClass().getSimpleName() + ": " + references + " on #" + entityId);
            }
            for (Label label : labels) {
                apply(content, label);
            }
        }

        abstract void apply(ContentEntityObject content, Label label);
    }

    /** Stand-in of the host: the add command. */
    private final class AddCommand extends LabelCommand implements AddLabelsCommand {

        private final List<Label> added = new ArrayList<>();

        AddCommand(String references, User user, long entityId) {
            super(references, user, entityId);
        }

        @Override
        public boolean isValid() {
            return content(entityId) != null && parse(references) != null;
        }

        @Override
        void apply(ContentEntityObject content, Label label) {
            if (store.addLabel(content, label, asConfluenceUser(user))) {
                added.add(store.findLabel(label));
            }
        }

        @Override
        public Collection<Label> getAddedLabels() {
            return new ArrayList<>(added);
        }
    }

    /** Stand-in of the host: the remove command. */
    private final class RemoveCommand extends LabelCommand implements RemoveLabelCommand {

        private final List<String> removed = new ArrayList<>();

        RemoveCommand(String reference, User user, long entityId) {
            super(reference, user, entityId);
        }

        @Override
        public boolean isValid() {
            List<Label> labels = parse(references);
            return content(entityId) != null && labels != null && labels.size() == 1;
        }

        @Override
        void apply(ContentEntityObject content, Label label) {
            if (store.removeLabel(content, label)) {
                removed.add(label.getName());
            }
        }

        @Override
        public Collection<String> getRemovedLabels() {
            return new ArrayList<>(removed);
        }
    }
}
