package com.galbevel.confluence.plugin.archiving.model.util;

/**
 * A model class determining the "reply to" recipients of an email.
 */
public class ReplyTo {

    /**
     * The sender replies should go to; {@code null} if replies should not go to the sender.
     */
    private final String sender;

    /**
     * Determines whether replies should also go to all recipients of the message.
     */
    private final boolean replyToAllRecipients;


    /**
     * Instances are created only through the static factories.
     */
    private ReplyTo(String sender, boolean replyToAllRecipients) {
        this.sender = sender;
        this.replyToAllRecipients = replyToAllRecipients;
    }


    /**
     * Creates a {@link ReplyTo} that dictates no replying.
     */
    public static ReplyTo nobody() {
        // Both reply targets are off.
        return new ReplyTo(null, false);
    }


    /**
     * Creates a {@link ReplyTo} that dictates replying will be only to the specified sender.
     *
     * @param sender
     */
    public static ReplyTo senderOnly(String sender) {
        // Passing null here gives the same behaviour as nobody().
        return new ReplyTo(sender, false);
    }


    /**
     * A {@link ReplyTo} that dictates replying will be to the specified sender and the recipients of the email.
     *
     * @param sender
     */
    public static ReplyTo senderAndRecipients(String sender) {
        // With a null sender, replies go to all recipients but not to a sender.
        return new ReplyTo(sender, true);
    }


    public String getSender() {
        return sender;
    }


    /**
     * Whether replies go to the sender depends only on the sender being non-null, not on a
     * separate flag.
     */
    public boolean shouldReplyToSender() {
        return sender != null;
    }


    public boolean shouldReplyToAllRecipients() {
        return replyToAllRecipients;
    }
}
