/*
 * Pairs a QuickActionType with a map of context values; both are stored as given, the map without
 * a copy, and exposed through getters.
 */
package com.galbevel.confluence.plugin.archiving.web.rest.model;

import java.util.Map;

public class QuickAction {

    private QuickActionType quickActionType;
    private Map<String, Object> context;

    public QuickAction(QuickActionType quickActionType, Map<String, Object> context) {
        this.quickActionType = quickActionType;
        this.context = context;
    }

    public QuickActionType getType() {
        return quickActionType;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "QuickAction{" +
                "type=" + quickActionType +
                ", context=" + context +
                '}';
    }

}
