/*
 * Supplies the archiving event stream to the page as bean data: page returns a batch of HTML
 * descriptions of recent events, and viewEventDetails returns the page list of one event. The
 * filters come from request parameters, where type is a string of event codes or "*" and before
 * bounds the batch; space comes from the base class. page fetches at most PAGE_SIZE events and
 * groups them by date and then by space key. It writes one HTML line per group and records the id
 * of the last event written. getBean returns either the stream fields or the detail fields,
 * depending on whether viewEventDetails produced details.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.util.DateUtils;
import com.atlassian.fugue.Option;
import com.google.common.collect.Multimap;
import com.galbevel.confluence.plugin.archiving.model.ContentArchivingEvent;
import com.galbevel.confluence.plugin.archiving.model.type.ArchivingEventType;
import com.galbevel.confluence.plugin.archiving.model.util.ModelUtils;
import com.galbevel.confluence.plugin.archiving.service.persistence.ContentArchivingEventManager;
import com.galbevel.confluence.plugin.archiving.util.PageByNameComparator;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractNonBlacklistedArchivingAction;
import com.opensymphony.webwork.ServletActionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class ViewArchivingEventStreamAction extends AbstractNonBlacklistedArchivingAction implements Beanable {

    /**
     * Events per batch; hasMore compares the full match count against this value.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * FastDateFormat is thread-safe, so one shared instance can serve every request; it formats
     * the full timestamp shown in tooltips.
     */
    public static final FastDateFormat FULL_DATEFORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Both "*" and a blank parameter mean no type filter, which is held as an empty set.
     */
    private static final String ALL_TYPES_WILDCARD = "*";

    private PageManager pageManager;
    private ContentArchivingEventManager contentArchivingEventManager;

    /**
     * An empty set means all types. The field stays null until setType runs, and getType would
     * then throw NullPointerException.
     */
    private Set<ArchivingEventType> type;
    private Integer before;
    private Integer eventId;

    /**
     * Filled only by page. Groups never outnumber events, so PAGE_SIZE covers the largest batch.
     */
    private List<String> eventDescriptions = new ArrayList<String>(PAGE_SIZE);
    /**
     * Stays 0 when page writes no events.
     */
    private long earliestEventId;

    private boolean hasMore;

    private String eventTitle;
    private String eventDetails;
    private String eventFormattedDate;

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setContentArchivingEventManager(ContentArchivingEventManager contentArchivingEventManager) {
        this.contentArchivingEventManager = contentArchivingEventManager;
    }

    /**
     * Rebuilds the parameter form by sorting the codes and joining them with no separator, so
     * codes "b" and "a" give "ab", which setType reads back character by character.
     */
    public String getType() {
        if (type.isEmpty()) {
            return ALL_TYPES_WILDCARD;
        } else {
            List<String> codes = new ArrayList<String>();

            for (ArchivingEventType eventType : type) {
                codes.add(eventType.getCode());
            }

            Collections.sort(codes);
            return StringUtils.join(codes, "");
        }
    }

    public void setType(String type) {
        if (StringUtils.isBlank(type) || ALL_TYPES_WILDCARD.equals(type)) {
            this.type = Collections.emptySet();
        } else {
            if (type.length() > 0) {
                this.type = new HashSet<ArchivingEventType>();

                // Each character is looked up as its own code, so "ab" yields two types; a
                // repeated character adds nothing to the set.
                for (char code : type.toCharArray()) {
                    this.type.add(ArchivingEventType.fromCode(String.valueOf(code)));
                }
            } else {
                this.type = Collections.singleton(ArchivingEventType.fromCode(type));
            }
        }
    }

    public void setBefore(int before) {
        // Zero means no upper bound. It is stored as null so that Option.option below gives none.
        this.before = before == 0 ? null : before;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public String execute() {
        return SUCCESS;
    }

    public String page() {
        // Option.option turns a null space or before into none, so unset filters are dropped. The
        // count below uses the same filters.
        List<ContentArchivingEvent> events = contentArchivingEventManager.findEvents(type, Option.option(space), Option.option(before), PAGE_SIZE);
        int nonLimitedEventCount = contentArchivingEventManager.countEvents(type, Option.option(space), Option.option(before));
        // The count ignores the limit, so 31 matches against 30 shown sets hasMore to true, and
        // exactly 30 sets it to false.
        hasMore = nonLimitedEventCount > PAGE_SIZE;

        // The order of the returned map and multimaps decides the order of the descriptions.
        Map<Date, Multimap<String, ContentArchivingEvent>> groupedEvents = contentArchivingEventManager.groupEventsByDateAndSpaceKey(events);

        for (Date date : groupedEvents.keySet()) {
            Multimap<String, ContentArchivingEvent> eventsOfDate = groupedEvents.get(date);

            for (String spaceKey : eventsOfDate.keySet()) {
                Collection<ContentArchivingEvent> eventsOfDateAndSpace = eventsOfDate.get(spaceKey);

                // The first event of each group supplies the timestamp, space key, user and date
                // for the whole line.
                ContentArchivingEvent firstEvent = ModelUtils.firstElement(eventsOfDateAndSpace);
                StringBuffer buffer = new StringBuffer();

                // The raw millisecond time goes into an attribute for the client script to read.
                buffer.append(String.format("<span timestamp=\"%d\">", firstEvent.getDate().getTime()));
                buffer.append(String.format("<span class=\"space\">%s</span> &mdash; ", firstEvent.getSpaceKey()));

                int currentEvent = 0;
                for (ContentArchivingEvent event : eventsOfDateAndSpace) {
                    // Puts a comma before every event except the first in the group.
                    if (currentEvent++ > 0) {
                        buffer.append(", ");
                    }

                    long count = event.getTotalPageCount();

                    // An event with zero pages gets only its action text, with no link to details.
                    if (count > 0) {
                        // The link carries the event id and type code for a details request; a
                        // count of 1 gives "1 page" and a count of 3 gives "3 pages".
                        buffer.append(String.format("<a href=\"#\" data-event-id=\"%s\" data-event-type=\"%s\">%d</a> %s ",
                                event.getId(), event.getType().getCode(), count, count == 1 ? "page" : "pages"));
                    }
                    buffer.append(event.getAction());

                    // Overwritten for each event, so after the loops it holds the last event
                    // written in the whole batch.
                    earliestEventId = event.getId();
                }

                if (firstEvent.getUser() != null) {
                    buffer.append(" by ");
                    // The display name is HTML-encoded before it is placed into the markup.
                    buffer.append(GeneralUtil.htmlEncode(contentLifecycleActorHelper.getUserDisplayName(firstEvent.getUser())));
                }

                // The tooltip shows the full timestamp, and the visible text shows the relative
                // time.
                buffer.append(String.format(" <small title=\"%s\">%s</small></span>", FULL_DATEFORMAT.format(firstEvent.getDate()),
                            GeneralUtil.getRelativeTime(firstEvent.getDate())));

                eventDescriptions.add(buffer.toString());
            }
        }

        return SUCCESS;
    }

    public String viewEventDetails() {
        // getOrNull turns a missing event into null, and the check below relies on that.
        ContentArchivingEvent event = contentArchivingEventManager.findEventById(eventId).getOrNull();
        // An event that does not exist (any more) has no details, as one without an action.
        String action = event != null ? event.getAction() : null;

        if (action != null) {
            Set<Long> pageIds = event.getPageIds();
            StringBuffer buffer = new StringBuffer();

            // With a total of 12 and action text X, the title reads "12 pages X".
            buffer.append(String.format("%s pages %s", event.getTotalPageCount(), action));

            if (event.getUser() != null) {
                buffer.append(String.format(" by %s", contentLifecycleActorHelper.getUserDisplayName(event.getUser())));
            }

            eventTitle = buffer.toString();

            buffer = new StringBuffer();

            buffer.append("<table>");

            // Lists only pages that still exist, ordered by PageByNameComparator; each link is
            // prefixed with the context path.
            for (Page page : getSortedPages(pageIds)) {
                buffer.append(String.format("<tr><td><span class=\"aui-icon aui-icon-small icon-page content-type-page\">Page:</span>&nbsp;<a href=\"%s%s\">%s</a></td></tr>",
                        ServletActionContext.getRequest().getContextPath(), page.getUrlPath(), GeneralUtil.htmlEncode(page.getTitle())));
            }

            // Pages counted beyond the stored ids appear only as a trailing summary row.
            if (event.getRemainingPageCount() > 0) {
                buffer.append(String.format("<tr><td class=\"andmore\">and %d more pages</td></tr>", event.getRemainingPageCount()));
            }

            buffer.append("</table>");

            eventDetails = buffer.toString();
            // Keeps the ISO 8601 text up to the first comma; if there is no comma, the whole
            // string is kept.
            eventFormattedDate = StringUtils.substringBefore(DateUtils.formatDateISO8601(event.getDate()), ",");
        }

        return SUCCESS;
    }

    public Object getBean() {
        Map<String, Object> bean = new HashMap<String, Object>(3);

        // Only viewEventDetails with an existing event sets eventDetails, so a non-null value
        // selects the detail fields. Otherwise the stream fields are returned, as an empty list, 0
        // and false when page did not run.
        if (eventDetails == null) {
            bean.put("eventDescriptions", eventDescriptions);
            bean.put("earliestEventId", earliestEventId);
            bean.put("hasMore", hasMore);
        } else {
            bean.put("eventTitle", eventTitle);
            bean.put("eventDetails", eventDetails);
            bean.put("eventFormattedDate", eventFormattedDate);
        }

        return bean;
    }

    /**
     * Skips ids for which pageManager returns null. Because the TreeSet uses the comparator, pages
     * it ranks as equal keep only one entry.
     */
    public Set<Page> getSortedPages(Collection<Long> pageIds) {
        Set<Page> pages = new TreeSet<Page>(new PageByNameComparator());

        for (long pageId : pageIds) {
            Page page = pageManager.getPage(pageId);

            if (page != null) {
                pages.add(page);
            }
        }

        return pages;
    }
}
