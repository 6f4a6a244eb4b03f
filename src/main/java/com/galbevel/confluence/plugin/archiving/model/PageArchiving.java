/*
 * Describes one page's archiving outcome: the page, the action text, who archived it, the reason
 * and whether it was skipped. All values are set once in the constructor.
 */
package com.galbevel.confluence.plugin.archiving.model;

import com.atlassian.confluence.pages.Page;

public class PageArchiving {

	private Page freshPage;

	private String archivingAction;

	private String archiverName;

	private String reason;

	private boolean skipped;

	public PageArchiving(Page freshPage, String archivingAction, String archiverName, String reason,
						 boolean skipped) {
		this.freshPage = freshPage;
		this.archivingAction = archivingAction;
		this.archiverName = archiverName;
		this.reason = reason;
		this.skipped = skipped;
	}

	public Page getFreshPage() {
		return freshPage;
	}

	public String getArchivingAction() {
		return archivingAction;
	}

	public String getArchiverName() {
		return archiverName;
	}

	/**
	 * Only a null archiver name marks the archiving as automatic; any name, even an empty one,
	 * counts as manual.
	 */
	public boolean isAutomatic() {
		return archiverName == null;
	}

	public String getReason() {
		return reason;
	}

	public boolean isSkipped() {
		return skipped;
	}

}
