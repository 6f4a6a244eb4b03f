package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.util.Map;

/**
 * Stand-in of the host: base of web-item conditions. The host passes its render context, whose
 * "webInterfaceContext" entry the subclass decides on.
 */
public abstract class BaseConfluenceCondition {

    /** The context entry that holds the {@link WebInterfaceContext}. */
    public static final String CONTEXT_KEY = "webInterfaceContext";

    /** Called by the host once with the condition's parameters from the descriptor. */
    public void init(Map<String, String> params) {
    }

    /** Whether the web item shows in this render context. */
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay((WebInterfaceContext) context.get(CONTEXT_KEY));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
