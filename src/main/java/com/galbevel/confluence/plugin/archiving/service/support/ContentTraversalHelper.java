/*
 * Collects the pages of a Confluence space that carry a given label, or a date-stamped label whose
 * date has passed, and relates them to the users who applied the labels, to their ancestor
 * branches, to archiving reasons taken from page comments, and to page-tree order.
 * findPagesLabeledWithYymmdd uses findYymmddLabelsBySpace and findPagesLabeledWithAndLabelers,
 * which in turn uses findPagesLabeledWith. The LabelManager and PageManager given to the
 * constructor are the only shared state. sortPageKeyedMapByPosition passes the PageManager to an
 * inner visitor that walks the space tree from its top-level pages.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ContentTraversalHelper {

	private static Logger log = Logger.getLogger(ContentTraversalHelper.class);

	/** Marker in page comments that introduces the archiving reason. */
	public static final String ARCHIVING_REASON_TAG = "#archive";

	private LabelManager labelManager;

	private PageManager pageManager;

	public ContentTraversalHelper(LabelManager labelManager, PageManager pageManager) {
		this.labelManager = labelManager;
		this.pageManager = pageManager;
	}

	/**
	 * Returns every current page in the space carrying the label and, when includeDescendants is
	 * true, all descendants of those pages. Using a set means a labeled page that is also a
	 * descendant of another labeled page appears once. An unknown label name gives an empty set,
	 * and content for which ModelUtils.asPage gives null is skipped.
	 */
	public Set<Page> findPagesLabeledWith(Space space, String labelName,
			boolean includeDescendants) {

		Set<Page> pagesLabeled = new HashSet<Page>();

		Label label = labelManager.getLabel(labelName);
		if (label != null) {
			List<? extends Labelable> roots = labelManager.getCurrentContentForLabelAndSpace(label, space.getKey());
			for (Labelable root : roots) {
				Page rootPage = ModelUtils.asPage(root);
				if (rootPage != null) {
					pagesLabeled.add(rootPage);
					if (includeDescendants == true) {
						pagesLabeled.addAll(rootPage.getDescendants());
					}
				}
			}
		}

		return pagesLabeled;
	}

	/**
	 * Each page is mapped to the user of its first labelling whose name equals labelName; the
	 * comparison is case-sensitive. Pages come from a HashSet, so when a descendant also has its
	 * own labelling, or sits under two labeled roots, the last put wins and which user that is
	 * depends on iteration order. A descendant without a matching labelling of its own gets its
	 * value only from an ancestor's loop.
	 */
	public Map<Page, String> findPagesLabeledWithAndLabelers(Space space, String labelName, boolean includeDescendants) {

		Set<Page> pages = findPagesLabeledWith(space, labelName, includeDescendants);

		Map<Page, String> pagesToLabelers = new HashMap<Page, String>();
		for (Page page : pages) {
			for (Labelling labelling : page.getLabellings()) {
				if (labelling.getLabel().getName().equals(labelName)) {
					pagesToLabelers.put(page, labelling.getUser());
					if (includeDescendants == true) {
						for (Page descendant : page.getDescendants()) {
							pagesToLabelers.put(descendant, labelling.getUser());
						}
					}
					// Only the first labelling with this label name is considered.
					break;
				}
			}
		}

		return pagesToLabelers;
	}

	/**
	 * 
	 * <code>Map<Date, Map<Page, String>> labelDateToPageAndLabelerMap = findPagesLabeledWithYymmdd(...)</code>
	 * 
	 * @param labelDescription a description for the label pairs, used in logging.
	 */
	public SortedMap<Date, Map<Page, String>> findPagesLabeledWithYymmdd(Space space, String yymmddSingleLabelPrefix,
			String yymmddTreeLabelPrefix, String labelDescription) {

		// The TreeMap keeps dates ascending, so callers iterate from the oldest label date.
		SortedMap<Date, Map<Page, String>> result = new TreeMap<Date, Map<Page, String>>();

		Map<Label, Date> labels = findYymmddLabelsBySpace(space.getKey(), yymmddSingleLabelPrefix, yymmddTreeLabelPrefix);
		log.debug(String.format("%d %s found in <%s>", labels.size(), labelDescription, space.getKey()));

		for (Label label : labels.keySet()) {

			Date date = labels.get(label);

			// Only dates strictly before now are processed; a label dated in the future is logged
			// and skipped.
			if (date.getTime() < System.currentTimeMillis()) {

				// The result of isRecursiveLabel decides whether descendants of the labeled pages
				// are included.
				boolean recursive = ContentLifecycleLabelHelper.isRecursiveLabel(label.getName());

				Map<Page, String> yymmddLabeledPages = findPagesLabeledWithAndLabelers(space, label.getName(), recursive);

				log.debug(String.format("Date already passed for label <%s>: %d pages found in <%s>",
						label.getName(), yymmddLabeledPages.size(), space.getKey()));

				// Several labels can parse to the same date, so their pages are merged into one
				// inner map. A page found under two such labels keeps the labeler from the label
				// processed last.
				for (Map.Entry<Page, String> entry : yymmddLabeledPages.entrySet()) {
					Map<Page, String> pageToLabelerMap = result.get(date);
					if (pageToLabelerMap == null) {
						pageToLabelerMap = new HashMap<Page, String>();
						result.put(date, pageToLabelerMap);
					}
					pageToLabelerMap.put(entry.getKey(), entry.getValue());
				}

			} else {
				log.debug(String.format("Date not passed yet for label <%s>", label.getName()));
			}
		}

		return result;
	}

	/**
	 * Returns the ancestors in the order getAncestors gives them, followed by the page itself; a
	 * null page gives an empty list.
	 */
	public List<Page> findBranch(Page page) {

		List<Page> branch = new ArrayList<Page>();

		if (page != null) {
			branch.addAll(page.getAncestors());
			branch.add(page);
		}

		return branch;
	}

	/**
	 * 
	 * @param pagesToStopPages move up the page's branch until a page is found that is mapped to a non-null value in pagesToStopPages
	 * @return list with pages from the top of the partial branch to the requested page, both inclusive.
	 */
	public List<Page> findPartialBranch(Page page, Map<Page, Page> pagesToStopPages) {

		// Inserting at index 0 while climbing keeps the list ordered from top to bottom. For
		// example, with C under B under A and B mapped to a non-null stop page, the list goes [C],
		// then [B, C], and stops there. If no stop page is found, the whole branch up to the root
		// is returned. A page mapped to null does not count as a stop.
		List<Page> branch = new ArrayList<Page>();

		while (page != null) {
			branch.add(0, page);

			if (pagesToStopPages.get(page) != null) {
				// Stop page reached
				break;

			} else {
				page = page.getParent();
			}
		}

		return branch;
	}

	public String getArchivingReason(Page page) {
		return getArchivingReason(page, true);
	}

	/**
	 * Because any matching comment overwrites reason, a later comment holding only the tag resets
	 * it to null. When no reason is found and searchAncestors is true, the method recurses to the
	 * parent, so the nearest ancestor with a reason supplies it. At the root it returns null.
	 */
	public String getArchivingReason(Page page, boolean searchAncestors) {

		String reason = null;

		for (Comment comment : page.getComments()) {
			String commentText = comment.getBodyAsStringWithoutMarkup();

			// The tag is matched and removed case-insensitively, then the text is trimmed. For
			// example, "Please #Archive old" becomes "Please  old", keeping the inner double
			// space.
			if (StringUtils.containsIgnoreCase(commentText, ARCHIVING_REASON_TAG)) {
				// The last matching comment wins
				reason = StringUtils.trimToNull(org.apache.commons.lang3.StringUtils.removeIgnoreCase(commentText, ARCHIVING_REASON_TAG));
			}
		}

		if (searchAncestors == true && reason == null && page.getParent() != null) {
			reason = getArchivingReason(page.getParent(), searchAncestors);
		}

		return reason;
	}

	/** 
	 * @return map ordered by the pages' position in the space's page tree.
	 */
	public <T> Map<Page, T> sortPageKeyedMapByPosition(Space space, final Map<Page, T> pageKeyedMap) {

		// The visitor collects the map's keys in page-tree order.
		SortPagesByPositionVisitor visitor = new SortPagesByPositionVisitor(pageKeyedMap.keySet());
		visitor.visit(space);
		Set<Page> pagesSorted = visitor.getSortedPages();

		// A key page that cannot be reached from the space's top-level pages is missing from
		// pagesSorted and so is dropped from the result; the warning reports this size mismatch.
		if (pagesSorted.size() != pageKeyedMap.size()) {
			log.warn("Size of sorted pages " + pagesSorted.size() + " should equal to " + pageKeyedMap.size() + " unsorted pages");
		}
		Map<Page, T> sortedPageKeyedMap = new LinkedHashMap<Page, T>();

		for (Page page : pagesSorted) {
			sortedPageKeyedMap.put(page, pageKeyedMap.get(page));
		}

		return sortedPageKeyedMap;
	}

	/**
	 * Does a depth-first, pre-order walk, so a parent comes before its children and the children
	 * follow getSortedChildren order.
	 */
	private class SortPagesByPositionVisitor {

		private Set<Page> pages;
		private Set<Page> sortedPages = new LinkedHashSet<Page>();

		public SortPagesByPositionVisitor(Set<Page> pages) {
			this.pages = pages;
		}

		public Set<Page> getSortedPages() {
			return sortedPages;
		}

		public void visit(Space space) {
			log.debug(String.format("Started sorting %s pages of space <%s> while doing a full page tree traversal",
					pages.size(), space.getKey()));
			List<Page> topLevelPages = pageManager.getTopLevelPages(space);
			for (Page topLevelPage : topLevelPages) {
				visit(topLevelPage);
			}
			log.debug(String.format("Finished traversing page tree of space <%s>", space.getKey()));
		}

		private void visit(Page page) {
			// Returning once every requested page has been found avoids walking the rest of the
			// tree. This size check works because sortedPages only ever receives pages taken from
			// pages.
			if (allPagesAreSorted() == true) {
				return;
			}
			if (pages.contains(page)) {
				sortedPages.add(page);
			}
			List<Page> children = page.getSortedChildren();
			for (Page child : children) {
				visit(child);
			}
		}

		private boolean allPagesAreSorted() {
			return pages.size() == sortedPages.size();
		}
	}

	/**
	 * Keeps only labels with non-blank names that parseDateFromLabel turns into a date using
	 * either prefix. Each such label is mapped to its parsed date.
	 */
	protected Map<Label, Date> findYymmddLabelsBySpace(String spaceKey, String yymmddSingleLabelNamePrefix,
			String yymmddTreeLabelNamePrefix) {

		Map<Label, Date> yymmddLabels = new HashMap<Label, Date>();

		List<Label> labels = labelManager.getLabelsInSpace(spaceKey);

		for (Label label : labels) {
			String labelName = StringUtils.trimToNull(label.getName());
			if (labelName != null) {
				Date labelDate = ContentLifecycleLabelHelper.parseDateFromLabel(labelName, yymmddSingleLabelNamePrefix,
						yymmddTreeLabelNamePrefix);
				if (labelDate != null) {
					yymmddLabels.put(label, labelDate);
				}
			}
		}

		return yymmddLabels;
	}
}
