package com.atlassian.confluence.spaces;

/**
 * Stand-in of the host: criteria for listing spaces (type and status; null matches any).
 */
public final class SpacesQuery {

    private final SpaceType spaceType;
    private final SpaceStatus spaceStatus;

    private SpacesQuery(SpaceType spaceType, SpaceStatus spaceStatus) {
        this.spaceType = spaceType;
        this.spaceStatus = spaceStatus;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    /** Whether the space meets this query. */
    public boolean matches(Space space) {
        return (spaceType == null || spaceType.equals(space.getSpaceType()))
                && (spaceStatus == null || spaceStatus.equals(space.getSpaceStatus()));
    }

    /** Stand-in of the host: fluent builder of a {@link SpacesQuery}. */
    public static final class Builder {

        private SpaceType spaceType;
        private SpaceStatus spaceStatus;

        public Builder withSpaceType(SpaceType spaceType) {
            this.spaceType = spaceType;
            return this;
        }

        public Builder withSpaceStatus(SpaceStatus spaceStatus) {
            this.spaceStatus = spaceStatus;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(spaceType, spaceStatus);
        }
    }
}
