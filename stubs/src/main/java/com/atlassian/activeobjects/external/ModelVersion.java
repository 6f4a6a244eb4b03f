package com.atlassian.activeobjects.external;

/**
 * Stand-in of the host: the version of a plug-in's ActiveObjects data model, a non-negative integer
 * ("0" when nothing is stored yet). Compared numerically.
 */
public final class ModelVersion implements Comparable<ModelVersion> {

    /** The version of a store no upgrade task has run on. */
    private static final ModelVersion INITIAL = new ModelVersion(0);

    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    /** Parses a version such as "1"; null or blank gives {@link #INITIAL}. */
    public static ModelVersion valueOf(String version) {
        if (version == null || version.trim().isEmpty()) {
            return INITIAL;
        }
        try {
            int value = Integer.parseInt(version.trim());
            if (value < 0) {
                throw new IllegalArgumentException("Negative model version: " + version);
            }
            return new ModelVersion(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a model version: " + version, e);
        }
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelVersion && ((ModelVersion) o).version == version;
    }

    @Override
    public int hashCode() {
        return version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
