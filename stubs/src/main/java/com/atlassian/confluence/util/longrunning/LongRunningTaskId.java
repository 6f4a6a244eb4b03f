package com.atlassian.confluence.util.longrunning;

import java.util.Objects;
import java.util.UUID;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;

/**
 * Stand-in of the host: the id of a long-running task, a string (a random UUID for new tasks); ids
 * compare by that string, and toString() gives it back.
 */
public final class LongRunningTaskId {

    private final String id;

    private LongRunningTaskId(String id) {
        this.id = id;
    }

    /** A new, unique id. */
    public static LongRunningTaskId newInstance() {
        return new LongRunningTaskId(UUID.randomUUID().toString());
    }

    /** The id of that string; a null string gives an id that no task has. */
    public static LongRunningTaskId valueOf(String id) {
        return new LongRunningTaskId(id);
    }

    public static LongRunningTaskId from(LongTaskId longTaskId) {
        return new LongRunningTaskId(longTaskId.getId());
    }

    public LongTaskId asLongTaskId() {
        return LongTaskId.of(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongRunningTaskId && Objects.equals(id, ((LongRunningTaskId) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
