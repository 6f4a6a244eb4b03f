/*
 * Screen action for a space's content-status browser: it declares that a space and view permission
 * on it are required, and execute only returns SUCCESS.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractNonBlacklistedArchivingAction;

public class ContentStatusBrowserAction extends AbstractNonBlacklistedArchivingAction implements SpaceAware {

	@Override
	public String execute() {
		return SUCCESS;
	}

	@Override
	public boolean isSpaceRequired() {
		return true;
	}

	@Override
	public boolean isViewPermissionRequired() {
		return true;
	}
}
