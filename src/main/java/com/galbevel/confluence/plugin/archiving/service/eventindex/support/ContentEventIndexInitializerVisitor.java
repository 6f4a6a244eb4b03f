package com.galbevel.confluence.plugin.archiving.service.eventindex.support;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.Pair;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.model.ContentView;
import com.galbevel.confluence.plugin.archiving.model.type.PageViewInitializationType;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentUpdateTracker;
import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentViewTracker;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Walks each page tree of a space and persists, per page, the latest update among its edits,
 * attachments and descendants, and optionally an initial view.
 */
public class ContentEventIndexInitializerVisitor {

	private static Logger log = Logger.getLogger(ContentEventIndexInitializerVisitor.class);

	/**
	 * Epoch zero marks "no known date"; later dates beat it via after(), so a real date exactly at
	 * epoch counts as unknown too.
	 */
	private static final Date UNKNOWN_DATE = new Date(0);
	
	private PageManager pageManager;
	private ContentUpdateTracker contentUpdateTracker;
	private ContentViewTracker contentViewTracker;
	private ProgressTracker progressTracker;
	
	/**
	 * Transient map that stores content updates by the time the pages are traversed.
	 * A page's entry is kept until its parent has been processed; pages whose
	 * update date cannot be determined are removed.
	 */
	private Map<Page, ContentUpdate> pagesAndLastUpdates = new LinkedHashMap<Page, ContentUpdate>();

	
	public ContentEventIndexInitializerVisitor(
			PageManager pageManager,
			ContentUpdateTracker contentUpdateTracker,
			ContentViewTracker contentViewTracker,
			ProgressTracker progressTracker) {

		this.pageManager = pageManager;
		this.contentUpdateTracker = contentUpdateTracker;
		this.contentViewTracker = contentViewTracker;
		this.progressTracker = progressTracker;
	}

	
	/**
	 * Visit the top-level pages of a given space, traversing them in order.
	 * @param space A given Space.
	 */
	public void visit(Space space, PageViewInitializationType pageViewInitializationType, Date pageViewInitialDate) {

		log.trace(String.format("Starting traversal on <%s> (page view initialization <%s> with date: %s)",
				space.getKey(),
				pageViewInitializationType,
				pageViewInitialDate));

		List<Page> topLevelPages = pageManager.getTopLevelPages(space);
		
		for (Page topLevelPage : topLevelPages) {
			visitPage(topLevelPage, pageViewInitializationType, pageViewInitialDate);
		}
	}
	
	/**
	 * Low-level visitor that recursively traverses a page (and its direct and indirect children).
	 * The child pages are traversed depth-first, in the order returned by the page's sorted children.
	 * 
	 * @param page A given Page.
	 * @return The last update date in the subtree rooted at the visited page.
	 */
	private Date visitPage(
			Page page,
			PageViewInitializationType pageViewInitializationType,
			Date pageViewInitialDate) {

		long pageId = page.getId();
		
		log.trace(String.format("Traversing page #%d \"%s\" (%s)",
				pageId,
				page.getTitle(),
				page.getLastModificationDate()));

		/*
		 * Initialize last update with page last modification time:
		 */
		ContentUpdate lastUpdate = ContentUpdate.newPageEdited(
				page.getLastModifierName(), getPageLastModificationDate(page));

		/*
		 * Check if an attachment was updated more recently than the page:
		 */
		Option<Pair<Attachment, Date>> lastAttachmentWithDate =
				findLastAttachmentWithUpdateDate(page);
		
		if (lastAttachmentWithDate.isDefined()) {
			
			Date lastAttachmentUpdateDate = lastAttachmentWithDate.get().right();
			
			// Strictly later only, so on a tie the page edit wins over the attachment.
			if (lastAttachmentUpdateDate.after(lastUpdate.getUpdateDate())) {
				
				Attachment lastAttachment = lastAttachmentWithDate.get().left();
				
				lastUpdate = ContentUpdate.newAttachmentAdded(lastAttachment.getLastModifierName(),
						lastAttachmentUpdateDate);
			}
		}

		// Stored before the children are visited; the parent reads this entry back once this call
		// returns.
		pagesAndLastUpdates.put(page, lastUpdate);

		List<Page> children = page.getSortedChildren();

		/*
		 * Recursively visit direct child pages.
		 */
		for (Page child : children) {
			
			Date lastChildUpdateDate = visitPage(child, pageViewInitializationType, pageViewInitialDate);
			
			/*
			 * Update ancestor page if child has more recent update date:
			 */
			if (lastChildUpdateDate.after(lastUpdate.getUpdateDate())) {
				
				// Never null here: a child is only dropped from the map when its date is epoch,
				// and epoch is never after lastUpdate's date.
				ContentUpdate childUpdate = pagesAndLastUpdates.get(child);

				// Wraps the child's own update, which may itself wrap a deeper descendant's.
				lastUpdate = ContentUpdate.newChildUpdated(childUpdate);

				pagesAndLastUpdates.put(page, lastUpdate);
			}
		}

		// Only true when the page, its attachments and all its descendants have no usable date.
		boolean lastUpdateIsUnknown = UNKNOWN_DATE.equals(lastUpdate.getUpdateDate());

		if (lastUpdateIsUnknown) {
			log.warn(String.format("Last update date cannot be determined for page: #%d \"%s\"",
					pageId, page.getTitle()));
			
			// Its children also had unknown dates and already removed themselves, so none stay
			// behind.
			pagesAndLastUpdates.remove(page);
		}
		else {
			contentUpdateTracker.persistContentEvent(pageId, lastUpdate);

			/*
			 * Can now safely remove all direct children from map:
			 */
			for (Page child : children) {
				// Children are removed only after the parent has read and persisted their updates.
				pagesAndLastUpdates.remove(child);
			}
		}
		
		/*
		 * Handle initial views (as per setting):
		 */
		if (pageViewInitializationType != PageViewInitializationType.NONE) {

			ContentView lastView = null;
			
			// LAST_UPDATE needs a known date. FIXED always uses the given date, even when the
			// update date is unknown.
			if (pageViewInitializationType == PageViewInitializationType.LAST_UPDATE
					&& !lastUpdateIsUnknown) {
				
				lastView = ContentView.copyFromContentUpdate(lastUpdate);
			}
			else if (pageViewInitializationType == PageViewInitializationType.FIXED) {
				
				lastView = ContentView.newGeneric(lastUpdate.getUpdaterName(), pageViewInitialDate);
			}

			if (lastView != null) {

				// Existing view events are left untouched.
				contentViewTracker.persistContentEventIfNotExisting(pageId, lastView);
			}
		}
		
		// Counted after the subtree, so children are counted before their parent.
		progressTracker.incrementCurrentCount();
		
		// Epoch when unknown; the parent compares this against its own date.
		return lastUpdate.getUpdateDate();
	}


	/**
	 * Get a page's last modification date.
	 * 
	 * Needed for handling pages missing this kind of information.
	 * 
	 * @param page A given Page.
	 * @return The page's last modification date, or the unknown date if it is missing.
	 */
	private static Date getPageLastModificationDate(Page page) {
		
		// Missing dates become epoch so after() comparisons never see null.
		if (page.getLastModificationDate() != null) {
			
			return page.getLastModificationDate();
		}

		log.warn(String.format("Page without last modification date found: #%d \"%s\"",
				page.getId(), page.getTitle()));
		
		return UNKNOWN_DATE;
	}

	/**
	 * Find last updated attachment for pages.
	 * 
	 * "Last" means here most recent in terms of attachment's last update date.
	 * 
	 * @param page A given Page.
	 * @return The page's last updated attachment along with its update date, or None if no such attachment exists.
	 */
	private static Option<Pair<Attachment, Date>> findLastAttachmentWithUpdateDate(Page page) {

		Pair<Attachment, Date> lastAttachment = null;
		
		// Starting at epoch means attachments without a date, or dated at epoch, are never picked.
		// Among equal dates the first attachment wins.
		Date latestDateSoFar = UNKNOWN_DATE;
		
		for (Attachment attachment : page.getAttachments()) {
			
			log.trace(String.format("Traversing attachment #%d \"%s\" (%s)",
					attachment.getId(),
					attachment.getFileName(),
					attachment.getLastModificationDate()));
			
			Option<Date> latestUpdateDate = getAttachmentLastUpdateDate(attachment);

			if (latestUpdateDate.isDefined() && latestUpdateDate.get().after(latestDateSoFar)) {
				
				latestDateSoFar = latestUpdateDate.get();
				
				lastAttachment = Pair.pair(attachment, latestDateSoFar);
			}
		}

		// None when the page has no attachments or none with a date after epoch.
		return Option.option(lastAttachment);
	}

	/**
	 * Determine an attachment's update date, preferring the original version's
	 * last modification date.
	 * @param attachment A given Attachment.
	 * @return An Option containing the attachment's update date, or None if it cannot
	 *         be determined.
	 */
	private static Option<Date> getAttachmentLastUpdateDate(Attachment attachment) {
		
		/*
		 * Use the original version's last modification date when available:
		 */
		boolean hasOriginalVersionLastModificationDate =
				attachment.getOriginalVersion() != null
				&& attachment.getOriginalVersion().getLastModificationDate() != null;
		
		// The original version's date wins even when the attachment's own date is later.
		if (hasOriginalVersionLastModificationDate) {
			
			return Option.some(attachment.getOriginalVersion().getLastModificationDate());
		}

		/*
		 * Otherwise fall back to the attachment's own last modification date:
		 */
		boolean hasLastModificationDate = attachment.getLastModificationDate() != null;
		
		if (hasLastModificationDate) {
			
			log.trace(String.format("Falling back to version-independent last modification date for attachment: #%d \"%s\"",
					attachment.getId(), attachment.getFileName()));
			
			return Option.some(attachment.getLastModificationDate());
		}

		log.warn(String.format("Attachment without last modification date found: #%d \"%s\"",
				attachment.getId(), attachment.getFileName()));
		
		return Option.none();
	}
}
