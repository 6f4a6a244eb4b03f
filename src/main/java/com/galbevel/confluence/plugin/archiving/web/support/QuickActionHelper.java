/*
 * Decides which quick actions a page offers and what data each action carries. It works from the
 * page's lifecycle labels, its content status and whether an ancestor id is supplied.
 * getActionsForPage builds one QuickAction per action type and fills its context map with a date,
 * a recursive flag, an archiving reason or the ancestor id. The two code-list methods split the
 * action codes into a primary and a secondary list. Label lookups go through
 * ContentLifecycleLabelHelper and the archiving reason through ContentTraversalHelper, so both
 * must be set through their setters before any of these methods runs.
 */
package com.galbevel.confluence.plugin.archiving.web.support;

import com.atlassian.confluence.pages.Page;
import com.galbevel.confluence.plugin.archiving.model.util.Labeling;
import com.galbevel.confluence.plugin.archiving.model.util.YymmddLabeling;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleLabelHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentTraversalHelper;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatusType;
import com.galbevel.confluence.plugin.archiving.web.rest.model.QuickAction;
import com.galbevel.confluence.plugin.archiving.web.rest.model.QuickActionType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class QuickActionHelper {
	/**
	 * When true, every condition in both code-list methods passes, so each action code is offered
	 * for any status; as false, only the status and label rules decide.
	 */
	private static final boolean ENABLE_ALL_ACTIONS = false;
	private ContentLifecycleLabelHelper contentLifecycleLabelHelper;
	private ContentTraversalHelper contentTraversalHelper;

	public void setContentLifecycleLabelHelper(
			ContentLifecycleLabelHelper contentLifecycleLabelHelper) {
		this.contentLifecycleLabelHelper = contentLifecycleLabelHelper;
	}

	public void setContentTraversalHelper(
			ContentTraversalHelper contentTraversalHelper) {
		this.contentTraversalHelper = contentTraversalHelper;
	}

	/**
	 * Returns a map from each action type's code to a QuickAction whose context holds only the
	 * keys its branch sets. Types other than EXPIRE, ARCHIVE and JUMP get an empty context, as
	 * does JUMP when ancestorId is null.
	 */
	public Map<String, QuickAction> getActionsForPage(Page page,
			ContentStatusType contentStatusType, Long ancestorId) {
		Map<String, QuickAction> actions = new HashMap<String, QuickAction>();
		// The label-to-labeling map is read once and shared by the expire and archive lookups
		// below.
		Map<String, Labeling> labelsToLabelings = contentLifecycleLabelHelper
				.getLabelsToLabelings(page);
		// A new SimpleDateFormat is made per call, as instances of that class are not thread-safe;
		// dates come out as year-month-day strings for the date picker.
		DateFormat dateFormat = new SimpleDateFormat(
				ActionUtils.DATE_PICKER_DATE_FORMAT_PATTERN);
		for (QuickActionType actionType : QuickActionType.values()) {
			Map<String, Object> context = new HashMap<String, Object>();
			if (actionType.equals(QuickActionType.EXPIRE)) {
				// Takes the earliest dated labeling among labels with the recursive or the single
				// prefix, and derives the recursive flag from that label's name. When no such
				// labeling exists, no entries are set.
				YymmddLabeling earliestExpireLabeling = ContentLifecycleLabelHelper
						.getEarliestYymmddLabeling(labelsToLabelings,
								"expire-",
								"expire-single-");
				if (earliestExpireLabeling != null) {
					context.put("date",
							dateFormat.format(earliestExpireLabeling.getDate()));
					context.put("recursive", ContentLifecycleLabelHelper
							.isRecursiveLabel(earliestExpireLabeling
									.getLabelName()));
				}
			} else if (actionType.equals(QuickActionType.ARCHIVE)) {
				// Undated labels are checked first, recursive before single, so a page matching
				// both gets recursive true and no date.
				if (contentLifecycleLabelHelper.hasLabelWithPattern(page,
						"archive")) {
					context.put("recursive", true);
				} else if (contentLifecycleLabelHelper
						.hasLabelWithPattern(
								page,
								"archive-single")) {
					context.put("recursive", false);
				} else {
					// Only when there is no undated label does the earliest dated archive labeling
					// supply the date and the recursive flag.
					YymmddLabeling earliestArchiveLabeling = ContentLifecycleLabelHelper
							.getEarliestYymmddLabeling(
									labelsToLabelings,
									"archive-",
									"archive-single-");
					if (earliestArchiveLabeling != null) {
						context.put(
								"date",
								dateFormat
										.format(earliestArchiveLabeling
												.getDate()));
						context.put("recursive", ContentLifecycleLabelHelper
								.isRecursiveLabel(earliestArchiveLabeling
										.getLabelName()));
					}
				}
				// Each of the three branches that finds a label sets recursive, so the presence of
				// that key marks a found archiving label. The reason is looked up only then, and
				// added only when it is not blank.
				boolean isArchivingLabelFound = context
						.containsKey("recursive");
				if (isArchivingLabelFound) {
					String reason = contentTraversalHelper.getArchivingReason(
							page, false);
					if (StringUtils.isNotBlank(reason)) {
						context.put("reason", reason);
					}
				}
			} else if (actionType.equals(QuickActionType.JUMP)
					&& ancestorId != null) {
				// Passes the ancestor id through for the jump action; the key is absent when no
				// ancestor id is given.
				context.put("ancestorId", ancestorId);
			}
			// Codes are map keys, so two action types sharing a code would leave only the later
			// one in the map.
			actions.put(actionType.getCode(), new QuickAction(actionType,
					context));
		}
		return actions;
	}

	/**
	 * Returns primary codes in the fixed order DISCUSS, UPDATE, CONFIRM, EXPIRE, UNEXPIRE,
	 * ARCHIVE, UNARCHIVE, JUMP, INCLUDE, each added when its condition holds. For
	 * EXPIRED_BY_LABEL, TO_BE_ARCHIVED_BY_LABEL and EXCLUDED, a non-null ancestorId swaps the
	 * page-level actions for JUMP. For example, EXPIRED_BY_LABEL with ancestorId 42 and no labels
	 * on the page yields only JUMP; with a null ancestorId it yields DISCUSS, EXPIRE and ARCHIVE.
	 */
	public List<String> getPrimaryActionCodesAvailableForPage(Page page,
			ContentStatusType contentStatusType, Long ancestorId) {
		// These flags look at the page's own labels, so a labeled page offers EXPIRE and UNEXPIRE,
		// or ARCHIVE and UNARCHIVE, whatever its status.
		boolean hasArchiveLabel = contentLifecycleLabelHelper
				.hasLabelWithPattern(page,
						ContentLifecycleLabelHelper.ALL_ARCHIVE_LABEL_PATTERNS);
		boolean hasExpireLabel = contentLifecycleLabelHelper
				.hasLabelWithPattern(page,
						ContentLifecycleLabelHelper.ALL_EXPIRE_LABEL_PATTERNS);
		boolean viaAncestor = ancestorId != null;
		List<String> actionCodes = new ArrayList<String>();
		// DISCUSS is primary for the listed statuses. The three label-driven statuses count only
		// without an ancestor id; with one, DISCUSS moves to the secondary list instead.
		if (ENABLE_ALL_ACTIONS
				|| contentStatusType == ContentStatusType.UP_TO_DATE
				|| contentStatusType == ContentStatusType.NOT_VIEWED
				|| (contentStatusType == ContentStatusType.EXPIRED_BY_LABEL && !viaAncestor)
				|| contentStatusType == ContentStatusType.EXPIRED_BY_AGE
				|| (contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_LABEL && !viaAncestor)
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_VIEW_AGE
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_AGE
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_VIEW_AGE_AND_AGE
				|| (contentStatusType == ContentStatusType.EXCLUDED && !viaAncestor)
				|| contentStatusType == ContentStatusType.UNKNOWN_LAST_VIEW_UNAVAILABLE
				|| contentStatusType == ContentStatusType.UNKNOWN_LAST_UPDATE_UNAVAILABLE) {
			actionCodes.add(QuickActionType.DISCUSS.getCode());
		}
		// UPDATE is offered for the age-based statuses and when the last update is unknown;
		// CONFIRM, below, is offered for the age-based ones only.
		if (ENABLE_ALL_ACTIONS
				|| contentStatusType == ContentStatusType.EXPIRED_BY_AGE
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_AGE
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_VIEW_AGE_AND_AGE
				|| contentStatusType == ContentStatusType.UNKNOWN_LAST_UPDATE_UNAVAILABLE) {
			actionCodes.add(QuickActionType.UPDATE.getCode());
		}
		if (ENABLE_ALL_ACTIONS
				|| contentStatusType == ContentStatusType.EXPIRED_BY_AGE
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_AGE
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_VIEW_AGE_AND_AGE) {
			actionCodes.add(QuickActionType.CONFIRM.getCode());
		}
		if (ENABLE_ALL_ACTIONS
				|| contentStatusType == ContentStatusType.UP_TO_DATE
				|| contentStatusType == ContentStatusType.NOT_VIEWED
				|| (contentStatusType == ContentStatusType.EXPIRED_BY_LABEL && !viaAncestor)
				|| hasExpireLabel) {
			actionCodes.add(QuickActionType.EXPIRE.getCode());
		}
		if (ENABLE_ALL_ACTIONS || hasExpireLabel) {
			actionCodes.add(QuickActionType.UNEXPIRE.getCode());
		}
		if (ENABLE_ALL_ACTIONS
				|| contentStatusType == ContentStatusType.UP_TO_DATE
				|| contentStatusType == ContentStatusType.NOT_VIEWED
				|| (contentStatusType == ContentStatusType.EXPIRED_BY_LABEL && !viaAncestor)
				|| contentStatusType == ContentStatusType.EXPIRED_BY_AGE
				|| (contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_LABEL && !viaAncestor)
				|| hasArchiveLabel) {
			actionCodes.add(QuickActionType.ARCHIVE.getCode());
		}
		if (ENABLE_ALL_ACTIONS || hasArchiveLabel) {
			actionCodes.add(QuickActionType.UNARCHIVE.getCode());
		}
		// JUMP appears exactly when one of the three label-driven statuses comes with an ancestor
		// id, or when all actions are enabled.
		if (ENABLE_ALL_ACTIONS
				|| (contentStatusType == ContentStatusType.EXPIRED_BY_LABEL && viaAncestor)
				|| (contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_LABEL && viaAncestor)
				|| (contentStatusType == ContentStatusType.EXCLUDED && viaAncestor)) {
			actionCodes.add(QuickActionType.JUMP.getCode());
		}
		// INCLUDE pairs with the secondary EXCLUDE: it is offered only for an EXCLUDED page
		// without an ancestor id.
		if (ENABLE_ALL_ACTIONS
				|| (contentStatusType == ContentStatusType.EXCLUDED && !viaAncestor)) {
			actionCodes.add(QuickActionType.INCLUDE.getCode());
		}
		return actionCodes;
	}

	/**
	 * Returns secondary codes in the order DISCUSS, EXPIRE, ARCHIVE, EXCLUDE. EXPIRED_BY_LABEL
	 * with ancestorId 42 yields all four, and with a null ancestorId only EXCLUDE. EXPIRED_BY_AGE
	 * yields EXPIRE and EXCLUDE here, while its primary list holds DISCUSS, UPDATE, CONFIRM and
	 * ARCHIVE when the page has no expire label.
	 */
	public List<String> getSecondaryActionCodesAvailableForPage(Page page,
			ContentStatusType contentStatusType, Long ancestorId) {
		boolean viaAncestor = ancestorId != null;
		List<String> actionCodes = new ArrayList<String>();
		if (ENABLE_ALL_ACTIONS
				|| (contentStatusType == ContentStatusType.EXPIRED_BY_LABEL && viaAncestor)
				|| (contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_LABEL && viaAncestor)
				|| (contentStatusType == ContentStatusType.EXCLUDED && viaAncestor)) {
			actionCodes.add(QuickActionType.DISCUSS.getCode());
		}
		if (ENABLE_ALL_ACTIONS
				|| (contentStatusType == ContentStatusType.EXPIRED_BY_LABEL && viaAncestor)
				|| contentStatusType == ContentStatusType.EXPIRED_BY_AGE) {
			actionCodes.add(QuickActionType.EXPIRE.getCode());
		}
		if (ENABLE_ALL_ACTIONS
				|| (contentStatusType == ContentStatusType.EXPIRED_BY_LABEL && viaAncestor)
				|| (contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_LABEL && viaAncestor)
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_VIEW_AGE
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_AGE
				|| contentStatusType == ContentStatusType.TO_BE_ARCHIVED_BY_VIEW_AGE_AND_AGE) {
			actionCodes.add(QuickActionType.ARCHIVE.getCode());
		}
		// EXCLUDE is added for every status other than EXCLUDED, including a null status.
		if (ENABLE_ALL_ACTIONS
				|| contentStatusType != ContentStatusType.EXCLUDED) {
			actionCodes.add(QuickActionType.EXCLUDE.getCode());
		}
		return actionCodes;
	}
}
