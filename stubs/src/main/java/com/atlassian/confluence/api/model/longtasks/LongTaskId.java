package com.atlassian.confluence.api.model.longtasks;

import java.util.Objects;

/** Stand-in of the host: the API id of a long-running task, a string; ids compare by it. */
public final class LongTaskId {

    private final String id;

    private LongTaskId(String id) {
        this.id = id;
    }

    public static LongTaskId of(String id) {
        return new LongTaskId(id);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTaskId && Objects.equals(id, ((LongTaskId) o).id);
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
