/*
 * Serves the per-page quick actions. Request parameters are bound through the setters, one action
 * method runs, and the result is then read through getBean. init lists the actions available for
 * the page; discuss emails chosen recipients; confirm adds a new page version. expire, archive and
 * exclude replace the page's lifecycle labels, and unexpire, unarchive and include remove them.
 * Every action method returns SUCCESS even when validation fails; the outcome is reported through
 * validationErrors, a short messageCode and, for label actions, labelName.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.user.ConfluenceUser;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.ContentStatusCalculator;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.strategy.replication.PageReplicator;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleLabelHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentTraversalHelper;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightPage;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.LightSpace;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatus;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatusType;
import com.galbevel.confluence.plugin.archiving.web.support.QuickActionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ArchivingQuickAction extends AbstractPageAction implements Beanable {
	private static final Logger log = Logger.getLogger(ArchivingQuickAction.class);

	/**
	 * Passed to StringUtils.split, which treats runs of commas as one separator, so "a,,b" yields
	 * two addressees.
	 */
	private static final String RECIPIENTS_DELIMITER = ",";
	/**
	 * Upper bound on the subtree size for a recursive confirm; a tree of exactly 100 pages is
	 * still allowed.
	 */
	private static final int MAX_PAGES_TO_CONFIRM = 100;

	/**
	 * Message codes returned to the client in the bean to identify each outcome.
	 */
	private static final String MC_DISCUSS_EMAILS_SENT = "sdes";
	private static final String MC_DISCUSS_SOME_EMAILS_NOT_SENT = "edens";

	private static final String MC_CONFIRMED = "sc";
	private static final String MC_CONFIRMED_REMAINS_EXPIRED = "wcre";
	private static final String MC_CONFIRMED_REMAINS_ARCHIVED = "wcra";

	private static final String MC_MARKED_FOR_EXPIRATION = "smfe";
	private static final String MC_EXPIRATION_TRACKING_DISABLED = "wetd";
	private static final String MC_UNEXPIRED = "sue";

	private static final String MC_MARKED_FOR_ARCHIVING = "smfa";
	private static final String MC_ARCHIVING_DISABLED = "wad";
	private static final String MC_UNARCHIVED = "sua";

	private static final String MC_EXCLUDED = "sefa";
	private static final String MC_INCLUDED = "si";

	/**
	 * Used whenever removing or adding a lifecycle label is refused by the label helper.
	 */
	private static final String MC_NOT_ALLOWED = "ena";

	private CommentManager commentManager;
	private ContentArchivingConfigurationManager contentArchivingConfigurationManager;
	private ContentArchivingManager contentArchivingManager;
	private ContentLifecycleLabelHelper contentLifecycleLabelHelper;
	private ContentStatusCalculator contentStatusCalculator;
	private PageManager pageManager;
	private PageReplicator pageReplicator;
	private QuickActionHelper quickActionHelper;
	/**
	 * Parsed from the submitted status code; init passes it to the helper to choose which actions
	 * to offer.
	 */
	private ContentStatusType contentStatusType;
	private Long ancestorId;

	private String recipients;
	private String message;
	private boolean archiveByDate;
	private String date;
	private boolean recursive;

	/**
	 * Action methods add extra entries here (actions, failedEmails); getBean adds the common
	 * entries last.
	 */
	private Map<String, Object> bean = new HashMap<String, Object>();
	private List<String> validationErrors = new ArrayList<String>();
	private String messageCode;
	private String labelName;

	public void setCommentManager(CommentManager commentManager) {
		this.commentManager = commentManager;
	}

	public void setContentArchivingConfigurationManager(ContentArchivingConfigurationManager contentArchivingConfigurationManager) {
		this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
	}

	public void setContentArchivingManager(ContentArchivingManager contentArchivingManager) {
		this.contentArchivingManager = contentArchivingManager;
	}

	public void setContentLifecycleLabelHelper(ContentLifecycleLabelHelper contentLifecycleLabelHelper) {
		this.contentLifecycleLabelHelper = contentLifecycleLabelHelper;
	}

	public void setContentStatusCalculator(ContentStatusCalculator contentStatusCalculator) {
		this.contentStatusCalculator = contentStatusCalculator;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setPageReplicator(PageReplicator pageReplicator) {
		this.pageReplicator = pageReplicator;
	}

	public void setQuickActionHelper(QuickActionHelper quickActionHelper) {
		this.quickActionHelper = quickActionHelper;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setArchiveByDate(boolean archiveByDate) {
		this.archiveByDate = archiveByDate;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public void setStatusCode(String statusCode) {
		this.contentStatusType = ContentStatusType.fromCode(statusCode);
	}

	public void setAncestorId(Long ancestorId) {
		this.ancestorId = ancestorId;
	}

	/**
	 * The three common entries are read when this is called, so it must run after the action
	 * method; messageCode and labelName stay null if the action set neither.
	 */
	public Object getBean() {
		bean.put("validationErrors", validationErrors);
		bean.put("messageCode", messageCode);
		bean.put("labelName", labelName);
		return bean;
	}

	public String init() {
		Page page = (Page) getPage();
		// Only used to log how long building the action lists took.
		long start = System.currentTimeMillis();

		bean.put("actions", quickActionHelper.getActionsForPage(page, contentStatusType, ancestorId));
		bean.put("primaryActions", quickActionHelper.getPrimaryActionCodesAvailableForPage(page, contentStatusType, ancestorId));
		bean.put("secondaryActions", quickActionHelper.getSecondaryActionCodesAvailableForPage(page, contentStatusType, ancestorId));

		log.debug(String.format("Quick actions initialized in %d ms", System.currentTimeMillis() - start));

		return SUCCESS;
	}

	public String discuss() {
		LightSpace space = LightSpace.fromSpace(getSpace());
		LightPage page = LightPage.fromPage((Page) getPage());
		ConfluenceUser sender = getAuthenticatedUser();
		// recipients is split without being trimmed, so tokens keep any surrounding spaces.
		String[] addressees = StringUtils.split(recipients, RECIPIENTS_DELIMITER);
		// message must be bound before discuss runs, because trim is called on it directly.
		message = message.trim();

		// Validate inputs
		if (addressees.length == 0)
			validationErrors.add("At least one recipient is required.");
		if (message.isEmpty())
			validationErrors.add("Message is required.");

		// Both checks run first, so the user sees every missing field at once, and no email is
		// sent while any error remains.
		if (!validationErrors.isEmpty())
			return SUCCESS;

		int emailsSent = contentArchivingManager.sendDiscussedPagesNotificationEmails(space, page, sender, addressees, message);

		// The manager returns how many emails went out; with 3 addressees and 2 sent, failedEmails
		// is 1 and the partial-failure code is chosen.
		int failedEmails = addressees.length - emailsSent;
		bean.put("failedEmails", failedEmails);
		this.messageCode = failedEmails == 0 ? MC_DISCUSS_EMAILS_SENT : MC_DISCUSS_SOME_EMAILS_NOT_SENT;

		return SUCCESS;
	}

	public String confirm() {
		Page page = (Page) getPage();

		// Only a recursive confirm is limited; the subtree is counted before any version is
		// written, so an oversized tree is rejected with no changes made.
		if (recursive) {
			int pagesToConfirm = pageManager.countPagesInSubtree(page);
			if (pagesToConfirm > MAX_PAGES_TO_CONFIRM) {
				validationErrors.add(String.format(
					"%d pages would be confirmed. Maximum %d is allowed for performance reasons.<br>" +
					"Either confirm this page only (by unchecking \"Also confirm all descendant pages\") " +
					"or confirm pages in a smaller page tree.",
					pagesToConfirm, MAX_PAGES_TO_CONFIRM));
				return SUCCESS;
			}
		}

		long start = System.currentTimeMillis();
		// A blank message gives "Confirmed."; "  reviewed " gives "Confirmed: reviewed".
		String versionComment = StringUtils.isBlank(message) ? "Confirmed." : "Confirmed: " + StringUtils.trimToEmpty(message);
		pageReplicator.addNewPageVersion(getPageId(), versionComment, recursive);

		log.debug(String.format("Quick action \"confirm\" completed in %d ms", System.currentTimeMillis() - start));

		// Determine which message code to use by re-evaluating status of current page
		ContentStatus contentStatus = contentStatusCalculator.calculateContentStatus(page);
		if (contentStatus.getContentStatusSummary().getType() == ContentStatusType.EXPIRED_BY_LABEL)
			messageCode = MC_CONFIRMED_REMAINS_EXPIRED;
		else if (contentStatus.getContentStatusSummary().getType() == ContentStatusType.TO_BE_ARCHIVED_BY_LABEL)
			messageCode = MC_CONFIRMED_REMAINS_ARCHIVED;
		else
			messageCode = MC_CONFIRMED;

		return SUCCESS;
	}

	public String expire() {
		// The date is checked before the label is built, so an invalid date never reaches a label
		// name.
		validateDateFieldValue("Expiration date");
		if (!validationErrors.isEmpty())
			return SUCCESS;

		// A recursive request gives "expire-" plus the date; otherwise it gives "expire-single-"
		// plus the date.
		labelName = (recursive ? "expire-" : "expire-single-") + date;

		// Existing expire labels are removed first, and the add runs only if every removal
		// succeeded. If the add then fails, the old labels are already gone and the not-allowed
		// code is still reported.
		if (removeLabelsWithPattern(ContentLifecycleLabelHelper.ALL_EXPIRE_LABEL_PATTERNS) && addLabel(labelName)) {
			// Check if we need to warn user about this labeled page not being marked as
			// expired in state-less ContentStatusSummary, because page expiration tracking
			// by label is disabled in space configuration
			ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(getSpaceKey());
			// The label is kept either way; the warning code only tells the user that this space's
			// configuration ignores expire labels.
			messageCode = config.isPageExpirationTrackingByLabelEnabled() ? MC_MARKED_FOR_EXPIRATION : MC_EXPIRATION_TRACKING_DISABLED;
		} else 
			messageCode = MC_NOT_ALLOWED;

		return SUCCESS;
	}

	public String unexpire() {
		// Succeeds also when the page has no expire label, since nothing needed removing.
		messageCode = removeLabelsWithPattern(ContentLifecycleLabelHelper.ALL_EXPIRE_LABEL_PATTERNS) ? MC_UNEXPIRED : MC_NOT_ALLOWED;
		return SUCCESS;
	}

	public String archive() {
		// The date is validated only for date-based archiving; the label name is built even when
		// the date fails, but validationErrors stops it from being used.
		if (archiveByDate) {
			validateDateFieldValue("Archiving date");
			labelName = (recursive ? "archive-" : "archive-single-") + date;
		} else {
			labelName = recursive ? "archive" : "archive-single";
		}

		ContentArchivingConfiguration config = contentArchivingConfigurationManager.findResolvedConfiguration(getSpaceKey());
		// The reason check runs after the date check, so both errors can be reported together.
		if (config.isArchivingReasonRequired() && StringUtils.isBlank(message))
			validationErrors.add("Reason is required.");

		if (!validationErrors.isEmpty())
			return SUCCESS;

		if (removeLabelsWithPattern(ContentLifecycleLabelHelper.ALL_ARCHIVE_LABEL_PATTERNS) && addLabel(labelName)) {
			if (!StringUtils.isBlank(message)) {
				// The comment is added only after the labels changed successfully; it is posted
				// with no parent comment and carries the archiving reason tag after the trimmed
				// text.
				String comment = StringUtils.trimToEmpty(message) + " " + ContentTraversalHelper.ARCHIVING_REASON_TAG;
				commentManager.addCommentToObject(getPage(), null, comment);
			}

			// Check if we need to warn user about this labeled page not being marked as
			// ready to archive in state-less ContentStatusSummary, because page archiving
			// by label is disabled in space configuration
			messageCode = config.isPageArchivingByLabelEnabled() ? MC_MARKED_FOR_ARCHIVING : MC_ARCHIVING_DISABLED;
		} else
			messageCode = MC_NOT_ALLOWED;

		return SUCCESS;
	}

	public String unarchive() {
		messageCode = removeLabelsWithPattern(ContentLifecycleLabelHelper.ALL_ARCHIVE_LABEL_PATTERNS) ? MC_UNARCHIVED : MC_NOT_ALLOWED;
		return SUCCESS;
	}

	public String exclude() {
		// Exclusion uses no date: "noarchive" covers descendants, "noarchive-single" only this
		// page.
		labelName = recursive ? "noarchive" : "noarchive-single";
		messageCode = removeLabelsWithPattern(ContentLifecycleLabelHelper.ALL_NOARCHIVE_LABEL_PATTERNS) && addLabel(labelName) ? MC_EXCLUDED : MC_NOT_ALLOWED;
		return SUCCESS;
	}

	public String include() {
		// Removes every noarchive label; with none present the result is still success.
		messageCode = removeLabelsWithPattern(ContentLifecycleLabelHelper.ALL_NOARCHIVE_LABEL_PATTERNS) ? MC_INCLUDED : MC_NOT_ALLOWED;
		return SUCCESS;
	}

	/**
	 * Adds at most one error: a required-field error when the date is blank, otherwise a format
	 * error when it does not match the label date pattern.
	 */
	private void validateDateFieldValue(String dateFieldLabel) {
		if (StringUtils.isBlank(date)) {
			validationErrors.add(dateFieldLabel + " is required.");
		} else if (!date.matches(ContentLifecycleLabelHelper.LABEL_DATE_REGEX)) {
			validationErrors.add("Invalid date format.");
		}
	}

	private boolean addLabel(String labelName) {
		// The helper returns null when the label was not added, which is read as refusal.
		return contentLifecycleLabelHelper.addLabelToPage(getAuthenticatedUser(), getPageId(), labelName) != null;
	}

	/**
	 * Each page label is checked against each pattern. The method stops at the first refused
	 * removal, and any labels removed before that stay removed. It returns true when nothing
	 * matched.
	 */
	private boolean removeLabelsWithPattern(String... labelPatterns) {
		for (Label label : getPage().getLabels()) {
			for (String pattern : labelPatterns) {
				if (label.getName().matches(pattern)) {
					Collection<String> labelsRemoved = contentLifecycleLabelHelper.removeLabelFromPage(
							getAuthenticatedUser(), getPageId(), label.getName());
					if (labelsRemoved == null) return false;
				}
			}
		}
		return true;
	}
}
