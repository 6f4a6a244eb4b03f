/*
 * Base for the results of long-running tasks. By default it sets neither a redirect URL nor a web
 * action, and subclasses override either getter to supply one.
 */
package com.galbevel.confluence.plugin.archiving.service.task.result;

import com.atlassian.fugue.Option;

import java.io.Serializable;

public abstract class LongRunningTaskResult implements Serializable {

    /* Actions */

    public Option<String> getResultRedirectUrl() {
        return Option.none();
    }

    public Option<String> getResultWebAction() {
        return Option.none();
    }

    @Override
    public String toString() {
        // getOrNull turns an absent option into the text null, so a base result prints both values
        // as null.
        return "{resultRedirectUrl=" + getResultRedirectUrl().getOrNull() + ", resultWebAction=" + getResultWebAction().getOrNull() + "}";
    }
}
