package com.atlassian.confluence.labels;

/**
 * Stand-in of the host: the namespace of a label: global (everyone's), personal ("my:", owned by
 * one user) or team (space categories, on space descriptions).
 */
public final class Namespace {

    public static final Namespace GLOBAL = new Namespace("global");
    public static final Namespace PERSONAL = new Namespace("my");
    public static final Namespace TEAM = new Namespace("team");

    private final String prefix;

    private Namespace(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The namespace of a prefix ("global", "my", "team"), or null when unknown. */
    public static Namespace getNamespace(String prefix) {
        for (Namespace namespace : new Namespace[] {GLOBAL, PERSONAL, TEAM}) {
            if (namespace.prefix.equalsIgnoreCase(prefix)) {
                return namespace;
            }
        }
        return null;
    }

    public static boolean isGlobal(Label label) {
        return label != null && GLOBAL.equals(label.getNamespace());
    }

    public static boolean isPersonal(Label label) {
        return label != null && PERSONAL.equals(label.getNamespace());
    }

    public static boolean isTeam(Label label) {
        return label != null && TEAM.equals(label.getNamespace());
    }

    @Override
    public String toString() {
        return prefix;
    }
}
