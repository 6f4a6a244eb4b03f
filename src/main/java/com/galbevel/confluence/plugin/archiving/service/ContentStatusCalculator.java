/*
 * Computes the lifecycle status of Confluence pages that belong to one space. The space's resolved
 * archiving configuration is loaded once, and the view and update events for the whole set are
 * fetched in bulk. Each page is then checked against a fixed order of rules: exclusion labels,
 * archive labels, view and update age, expire labels, expiration age, and view tracking. The first
 * rule that matches decides the summary, and UP_TO_DATE is used when none does. Each summary is
 * returned together with anonymized last-update and last-view events, keyed by page.
 */
package com.galbevel.confluence.plugin.archiving.service;

import com.atlassian.confluence.pages.Page;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingConfiguration;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.model.ContentView;
import com.galbevel.confluence.plugin.archiving.model.base.ContentEvent;
import com.galbevel.confluence.plugin.archiving.model.util.Labeling;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.model.util.YymmddLabelingWithAncestor;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentEventDataProvider;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingConfigurationManager;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleLabelHelper;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.DataAnonymizer;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatus;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatusEvent;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatusSummary;
import com.galbevel.confluence.plugin.archiving.web.rest.model.ContentStatusType;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no state besides the four collaborators set in the constructor, so every call works from
 * freshly loaded configuration, events and labels.
 */
public class ContentStatusCalculator {

	private static Logger log = Logger.getLogger(ContentStatusCalculator.class);
	
	private ContentArchivingConfigurationManager contentArchivingConfigurationManager;
	private ContentEventDataProvider contentEventDataProvider;
	private ContentLifecycleLabelHelper contentLifecycleLabelHelper;
	private ContentLifecycleActorHelper contentLifecycleActorHelper;
	
	public ContentStatusCalculator(ContentArchivingConfigurationManager contentArchivingConfigurationManager, ContentEventDataProvider contentEventDataProvider, ContentLifecycleLabelHelper contentLifecycleLabelHelper, ContentLifecycleActorHelper contentLifecycleActorHelper) {
		this.contentArchivingConfigurationManager = contentArchivingConfigurationManager;
		this.contentEventDataProvider = contentEventDataProvider;
		this.contentLifecycleLabelHelper = contentLifecycleLabelHelper;
		this.contentLifecycleActorHelper = contentLifecycleActorHelper;
	}

	/**
	 * Wraps the page in a singleton set and reads its entry back from the batch result, so the
	 * lookup relies on the result map being keyed by the same Page instance that was passed in.
	 */
	public ContentStatus calculateContentStatus(Page page) {
		return calculateContentStatus(Collections.singleton(page)).get(page);
	}
	
	/**
	 * The space key is read from the first element only, so the configuration of that space is
	 * applied to every page in the set. The LinkedHashMap keeps results in the set's iteration
	 * order.
	 */
	public Map<Page, ContentStatus> calculateContentStatus(Set<Page> pages) {
		long start = System.currentTimeMillis();
		
		// All pages should be from the same space
		final String spaceKey = ModelUtils.firstElement(pages).getSpaceKey();
		
		// Get configuration of the space
		final ContentArchivingConfiguration config = 
				contentArchivingConfigurationManager.findResolvedConfiguration(spaceKey);
		
		// Initialize result map
		final Map<Page, ContentStatus> contentStatuses = new LinkedHashMap<>(pages.size());
		
		// Get all needed content status related data in one go
		final Map<Page, ContentView> contentViews = contentEventDataProvider.findPageViewEvents(pages);
		// A page with no recorded event is absent from these maps, so get yields null for it
		// below; the summary and the event conversion both treat null as missing data.
		final Map<Page, ContentUpdate> contentUpdates = contentEventDataProvider.findPageUpdateEvents(pages);
		
		for (final Page page : pages) {
			final ContentUpdate contentUpdate = contentUpdates.get(page);
			final ContentView contentView = contentViews.get(page);
			
			// Both event maps are fetched once before the loop, so each page costs no further
			// event lookups here; only its labels and its ancestors' labels are read inside
			// calculateStatusSummary.
			final ContentStatusSummary contentStatusSummary = 
					calculateStatusSummary(config, page, contentUpdate, contentView);
			
			final ContentStatus contentStatus = 
					new ContentStatus(page.getId(), contentStatusSummary, 
							convertToContentStatusEvent(contentUpdate), convertToContentStatusEvent(contentView));
					
			contentStatuses.put(page, contentStatus);
		}
		
		log.debug(String.format("%d page status calculated in %d ms", 
				pages.size(), 
				(System.currentTimeMillis()-start)));
		
		return contentStatuses;
		
	}
	
	private ContentStatusSummary calculateStatusSummary(final ContentArchivingConfiguration configuration, 
			final Page page,
			final ContentUpdate contentUpdate, 
			final ContentView contentView) {

		// Ages are milliseconds elapsed since the event, with -1 when there is no event. Every age
		// comparison below first checks that the matching event is non-null, so the -1 value never
		// triggers a rule.
		final long contentViewAge = contentView != null ? System.currentTimeMillis() - contentView.getDate().getTime() : -1;
		final long contentUpdateAge = contentUpdate != null ? System.currentTimeMillis() - contentUpdate.getDate().getTime() : -1;
		
		final Map<String, Labeling> labelsToLabelings = contentLifecycleLabelHelper
				.getLabelsToLabelings(page);
		// Labels of all ancestors are merged into one map. When several ancestors carry the same
		// label, the ancestor that comes later in getAncestors overwrites earlier ones, and that
		// ancestor is the one reported by viaAncestor.
		final Map<String, Labeling> ancestorLabelsToLabelings = new HashMap<>();
		for (Page ancestor : page.getAncestors()) {
			ancestorLabelsToLabelings.putAll(contentLifecycleLabelHelper
					.getLabelsToLabelings(ancestor));
		}
		
		// If one of ancestors does not archive: EXCLUDED
		Labeling noarchiveLabeling = ancestorLabelsToLabelings.get("noarchive");
		// Only the plain "noarchive" label is read from ancestors; the "-single" variants are
		// looked up in the page's own labels alone, so they never affect descendants.
		if (noarchiveLabeling != null) {
			return ContentStatusSummary
					.createWithType(ContentStatusType.EXCLUDED)
					.viaAncestor(noarchiveLabeling.getLabelableId())
					.by(noarchiveLabeling.getLabeler());
		}
		
		
		// If this page does not archive, consider noarchive-single: EXCLUDED
		noarchiveLabeling = labelsToLabelings.keySet().contains("noarchive") ? 
				labelsToLabelings.get("noarchive") : labelsToLabelings.get("noarchive-single");
		// An ancestor exclusion is checked first, so it wins over the page's own label. On the
		// page itself, "noarchive" is preferred over "noarchive-single" when both are present.
		if (noarchiveLabeling != null) {
			return ContentStatusSummary
					.createWithType(ContentStatusType.EXCLUDED)
					.by(noarchiveLabeling.getLabeler());
		}

		// If archive by label enabled...
		if (configuration.isPageArchivingByLabelEnabled()) {
			
			// If an ancestor is marked for archive: TO_BE_ARCHIVED_BY_LABEL
			Labeling yesarchiveLabeling = ancestorLabelsToLabelings.get("archive");
			// Archive labels are only considered after both exclusion checks, so any noarchive
			// label beats an archive label at any level.
			if (yesarchiveLabeling != null) {
				return ContentStatusSummary
						.createWithType(ContentStatusType.TO_BE_ARCHIVED_BY_LABEL)
						.viaAncestor(yesarchiveLabeling.getLabelableId())
						.by(yesarchiveLabeling.getLabeler());
			}
			
			// If this page is marked for archive or archive-single: TO_BE_ARCHIVED_BY_LABEL
			yesarchiveLabeling = labelsToLabelings.keySet().contains("archive") ? 
					labelsToLabelings.get("archive") : labelsToLabelings.get("archive-single");
			if (yesarchiveLabeling != null) {
				return ContentStatusSummary
						.createWithType(ContentStatusType.TO_BE_ARCHIVED_BY_LABEL)
						.by(yesarchiveLabeling.getLabeler());
			}

			// From here, consider archive-yymmdd
			// If an ancestor's or this page's labeled date has passed: TO_BE_ARCHIVED_BY_LABEL
			YymmddLabelingWithAncestor archiveYymmddLabelingWithAncestor = 
					ContentLifecycleLabelHelper.getEarliestYymmddLabeling(labelsToLabelings, ancestorLabelsToLabelings,
							"archive-", "archive-single-");
			
			// The helper picks the earliest dated label among the page's and its ancestors'
			// "archive-" and "archive-single-" labels. A date still in the future does not match,
			// and evaluation falls through to the age rules.
			if (archiveYymmddLabelingWithAncestor != null && 
					archiveYymmddLabelingWithAncestor.hasPassed()) {
				
				return ContentStatusSummary
						.createWithType(ContentStatusType.TO_BE_ARCHIVED_BY_LABEL)
						.viaAncestor(archiveYymmddLabelingWithAncestor.getAncestorId())
						.by(archiveYymmddLabelingWithAncestor.getLabeler())
						.at(archiveYymmddLabelingWithAncestor.getDate());
			}
			
		}
		
		// If archive by view age enabled...
		// If archive by age enabled...
		if (configuration.isPageArchivingByViewAgeEnabled() || configuration.isPageArchivingByAgeEnabled() ) {
			// Days are turned into milliseconds with a long factor, so large day counts do not
			// overflow int. For example, 90 days becomes 90 * 86,400,000 = 7,776,000,000 ms. The
			// comparison is strict, so an age exactly at the limit does not count.
			boolean pageArchivableByViewAge = false;
			if (configuration.isPageArchivingByViewAgeEnabled() && contentView != null) {
				final long alertAge = configuration.getPageArchivingViewAge()* 24L * 60 * 60 * 1000; // millisec
				if (contentViewAge > alertAge) {
					pageArchivableByViewAge = true;
				}
			}
			
			boolean pageArchivableByAge = false;
			if (configuration.isPageArchivingByAgeEnabled() && contentUpdate != null) {
				final long alertAge = configuration.getPageArchivingAge()* 24L * 60 * 60 * 1000; // millisec
				if (contentUpdateAge > alertAge) {
					pageArchivableByAge = true;
				}
			}
			
			// If AND: Strictly AND => TO_BE_ARCHIVED_ViewAge_Age
			if (configuration.isPageArchivingByViewAgeEnabled() &&
					configuration.isPageArchivingByAgeEnabled() &&
					configuration.isPageArchivingOperatorAnd()) {
				
				// In AND mode a missing view or update event ends evaluation with an UNKNOWN
				// status. When both events exist but only one limit has passed, evaluation
				// continues to the expiration rules.
				if (contentView == null) {
					return ContentStatusSummary
							.createWithType(ContentStatusType.UNKNOWN_LAST_VIEW_UNAVAILABLE);
				}
				else if (contentUpdate == null) {
					return ContentStatusSummary
							.createWithType(ContentStatusType.UNKNOWN_LAST_UPDATE_UNAVAILABLE);
				}
				else if (pageArchivableByViewAge && pageArchivableByAge) {
					return ContentStatusSummary
							.createWithType(ContentStatusType.TO_BE_ARCHIVED_BY_VIEW_AGE_AND_AGE)
							.at(contentUpdate.getDate())
							.forDays(configuration.getPageArchivingAge())
							.forDays2(configuration.getPageArchivingViewAge());
				}
				// Otherwise continue
			}
			else {
				// If age enabled  and age expired  => TO_BE_ARCHIVED_Age
				if (configuration.isPageArchivingByAgeEnabled() && pageArchivableByAge) {
					// In OR mode the update age is tested before the view age, so a page past both
					// limits is reported as TO_BE_ARCHIVED_BY_AGE. Here the reported date is the
					// last update itself, not the moment the limit was crossed.
					return ContentStatusSummary
							.createWithType(ContentStatusType.TO_BE_ARCHIVED_BY_AGE)
							.at(contentUpdate.getDate())
							.forDays(configuration.getPageArchivingAge());
				}
				// If view age enabled and view age expired => TO_BE_ARCHIVED_ViewAge
				else if (configuration.isPageArchivingByViewAgeEnabled() && pageArchivableByViewAge) {
					return ContentStatusSummary
							.createWithType(ContentStatusType.TO_BE_ARCHIVED_BY_VIEW_AGE)
							.at(contentView.getDate())
							.forDays(configuration.getPageArchivingViewAge());
				}
				else if (configuration.isPageArchivingByAgeEnabled() && contentUpdate == null) {
					// Reached only when neither age rule fired. A missing update event is reported
					// before a missing view event.
					return ContentStatusSummary
							.createWithType(ContentStatusType.UNKNOWN_LAST_UPDATE_UNAVAILABLE);
				}
				else if (configuration.isPageArchivingByViewAgeEnabled() && contentView == null) {
					return ContentStatusSummary
							.createWithType(ContentStatusType.UNKNOWN_LAST_VIEW_UNAVAILABLE);
				}
				// Otherwise continue
			}
		}
		
		// If expiration by label enabled...
		if (configuration.isPageExpirationTrackingByLabelEnabled()) {

			// From here, consider expire-yymmdd
			// If an ancestor's or this page's labeled date has passed: EXPIRED_BY_LABEL
			YymmddLabelingWithAncestor expireYymmddLabelingWithAncestor = 
					ContentLifecycleLabelHelper.getEarliestYymmddLabeling(labelsToLabelings, ancestorLabelsToLabelings,
							"expire-", "expire-single-");
			
			// Uses the same earliest-date lookup as the archive labels, with the "expire-" and
			// "expire-single-" prefixes.
			if (expireYymmddLabelingWithAncestor != null && 
					expireYymmddLabelingWithAncestor.hasPassed()) {
				
				return ContentStatusSummary
						.createWithType(ContentStatusType.EXPIRED_BY_LABEL)
						.viaAncestor(expireYymmddLabelingWithAncestor.getAncestorId())
						.by(expireYymmddLabelingWithAncestor.getLabeler())
						.at(expireYymmddLabelingWithAncestor.getDate());
			}
		}
		
		// If expiration by age enabled...
		if (configuration.isPageExpirationTrackingByAgeEnabled()) {
			// A missing update event returns here, so the view tracking rule below is not
			// evaluated for such a page.
			if (contentUpdate == null) {
				return ContentStatusSummary
						.createWithType(ContentStatusType.UNKNOWN_LAST_UPDATE_UNAVAILABLE);
			}
			else {
				// The reported date is the last update plus the alert age, which is the moment the
				// page crossed the limit. For example, a page updated on day 0 with a 30-day alert
				// age is reported as expired at day 30.
				final long alertAge = configuration.getPageExpirationAlertAge()* 24L * 60 * 60 * 1000; // millisec
				if (contentUpdateAge > alertAge) { 
					return ContentStatusSummary
							.createWithType(ContentStatusType.EXPIRED_BY_AGE)
							.at(new Date(contentUpdate.getDate().getTime() + alertAge))
							.forDays(configuration.getPageExpirationAlertAge());
				}
			}
		}
		
		// If page view tracking  by age enabled...
		if (configuration.isPageViewTrackingByAgeEnabled()) {
			// Mirrors the expiration rule using view events: a missing view gives
			// UNKNOWN_LAST_VIEW_UNAVAILABLE, and the NOT_VIEWED date is the last view plus the
			// alert age.
			if (contentView == null) {
				return ContentStatusSummary
						.createWithType(ContentStatusType.UNKNOWN_LAST_VIEW_UNAVAILABLE);
			} else {
				final long alertAge = configuration.getPageViewAlertAge()* 24L * 60 * 60 * 1000; // millisec
				if (contentViewAge > alertAge) {
				return ContentStatusSummary
							.createWithType(ContentStatusType.NOT_VIEWED)
							.at(new Date(contentView.getDate().getTime() + alertAge))
							.forDays(configuration.getPageViewAlertAge());
				}
			}
		}
		
		// UP_TO_DATE otherwise
		return ContentStatusSummary
				.createWithType(ContentStatusType.UP_TO_DATE);

	}
	
	/**
	 * Returns null when no event was found. The event is anonymized before any name is read from
	 * it, so both the lookup and the shown name use the anonymized values. The shown name is the
	 * originator's display name, or the raw name when none was found.
	 */
	private ContentStatusEvent convertToContentStatusEvent(ContentEvent contentEvent) {
		if (contentEvent != null) {
			contentEvent = DataAnonymizer.anonymizeEvent(contentEvent);
			String userDisplayName = 
					contentLifecycleActorHelper.getUserDisplayName(contentEvent.getOriginatorName());
			String eventDisplayName = 
					StringUtils.defaultString(userDisplayName, contentEvent.getOriginatorName());
			return new ContentStatusEvent(contentEvent.getDate(), eventDisplayName);
		} else {
			return null;
		}
	}
	
}
