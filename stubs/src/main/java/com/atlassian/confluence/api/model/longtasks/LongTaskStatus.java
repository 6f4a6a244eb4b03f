/*
 * Copies the builder's fields into an immutable snapshot, copying the message list so later
 * builder changes do not reach it.
 */
package com.atlassian.confluence.api.model.longtasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.atlassian.confluence.api.model.messages.Message;

/** Stand-in of the host: an immutable snapshot of a long-running task's status; statuses compare by value. */
public final class LongTaskStatus {

    private final LongTaskId id;
    private final Message name;
    /**
     * elapsedTime and messages have no getters in this stub, unlike the Confluence LongTaskStatus,
     * which has getElapsedTime and getMessages; here they show only in equals, hashCode and
     * toString.
     */
    private final long elapsedTime;
    private final int percentageComplete;
    private final boolean successful;
    private final List<Message> messages;

    private LongTaskStatus(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.elapsedTime = builder.elapsedTime;
        this.percentageComplete = builder.percentageComplete;
        this.successful = builder.successful;
        this.messages = Collections.unmodifiableList(new ArrayList<Message>(builder.messages));
    }

    public static Builder builder(LongTaskId id) {
        return new Builder(id);
    }

    public LongTaskId getId() {
        return id;
    }

    public Message getName() {
        return name;
    }

    public int getPercentageComplete() {
        return percentageComplete;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LongTaskStatus)) {
            return false;
        }
        LongTaskStatus other = (LongTaskStatus) o;
        return elapsedTime == other.elapsedTime && percentageComplete == other.percentageComplete && successful == other.successful
                && Objects.equals(id, other.id) && Objects.equals(name, other.name) && messages.equals(other.messages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, elapsedTime, percentageComplete, successful, messages);
    }

    @Override
    public String toString() {
        return "LongTaskStatus[id=" + id + ", name=" + name + ", " + percentageComplete + "%, successful=" + successful
                + ", elapsed=" + elapsedTime + "ms, messages=" + messages + "]";
    }

    /** Fluent builder of a LongTaskStatus. */
    public static final class Builder {
        private final LongTaskId id;
        private Message name;
        private long elapsedTime;
        private int percentageComplete;
        private boolean successful;
        private final List<Message> messages = new ArrayList<Message>();

        private Builder(LongTaskId id) {
            this.id = id;
        }

        public Builder name(Message name) {
            this.name = name;
            return this;
        }

        public Builder elapsedTime(long elapsedTime) {
            this.elapsedTime = elapsedTime;
            return this;
        }

        public Builder percentageComplete(int percentageComplete) {
            this.percentageComplete = percentageComplete;
            return this;
        }

        public Builder addMessage(Message message) {
            this.messages.add(message);
            return this;
        }

        public Builder successful(boolean successful) {
            this.successful = successful;
            return this;
        }

        public LongTaskStatus build() {
            return new LongTaskStatus(this);
        }
    }
}
