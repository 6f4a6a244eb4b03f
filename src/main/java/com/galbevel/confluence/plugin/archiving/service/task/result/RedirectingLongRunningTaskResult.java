/*
 * Task result that carries a redirect URL given at construction, while the web action stays empty
 * as the base class sets it.
 */
package com.galbevel.confluence.plugin.archiving.service.task.result;

import com.atlassian.fugue.Option;

public class RedirectingLongRunningTaskResult extends LongRunningTaskResult {

    private final String redirectUrl;

    public RedirectingLongRunningTaskResult(final String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    @Override
    public Option<String> getResultRedirectUrl() {
        return Option.some(redirectUrl);
    }
}
