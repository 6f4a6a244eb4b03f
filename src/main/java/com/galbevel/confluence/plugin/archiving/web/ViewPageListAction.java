/*
 * Serves one batch of a space's pages for an archiving lifecycle list and exposes it as a bean
 * through Beanable. page() uses the type code to pick a map from each page to the event that
 * placed it on the list, then orders those entries by event time, oldest first. It copies entries
 * past the after cursor into pages and pageDescriptions until roughly PAGE_SIZE are collected.
 * getBean returns those lists together with earliestUpdateTime and hasMore. A caller can send
 * earliestUpdateTime back as after to get the next batch. execute only reports success.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.GeneralUtil;
import com.google.common.collect.TreeMultimap;
import com.galbevel.confluence.plugin.archiving.model.ContentUpdate;
import com.galbevel.confluence.plugin.archiving.model.base.ContentEvent;
import com.galbevel.confluence.plugin.archiving.service.support.reduce.DataAnonymizer;
import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ViewPageListAction extends AbstractArchivingAction implements Beanable
{
    /**
     * This is a soft limit. The size is checked only after every page sharing one timestamp has
     * been added, so a batch can exceed 30.
     */
    private static final int PAGE_SIZE = 30;

    // Input
    private String type; //                                       {'E', 'R', 'U', 'V'}
    /**
     * The cursor is in epoch milliseconds. Zero means start from the oldest event, and otherwise
     * only strictly later timestamps are returned.
     */
    private long after;

    // Output
    private List<Page> pages = new ArrayList<Page>(PAGE_SIZE);
    private List<String> pageDescriptions = new ArrayList<String>(PAGE_SIZE);
    private long earliestUpdateTime;
    private boolean hasMore;

    //-----------------------------------------------------------------------------------------------------------------
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setAfter(long after)
    {
        this.after = after;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public String execute()
    {
        return SUCCESS;
    }

    //-----------------------------------------------------------------------------------------------------------------
    public String page()
    {
        // Initialize combined map of events that drove the archiving lifecycle of pages on this page
        @SuppressWarnings("unchecked")
        Map<Page, ? extends ContentEvent> unfilteredPages = null;
        // The type is compared case-sensitively against the four codes E, R, U and V.
        if (type.equals("E"))
        {
            unfilteredPages = contentArchivingManager.findExpiredPages(getSpace());
        }
        else if (type.equals("R"))
        {
            Map<Page, ContentUpdate> expiredPages = contentArchivingManager.findExpiredPages(getSpace());
            // R and U both start from the expired pages and let the manager narrow them to the
            // pages needing review or an update.
            unfilteredPages = contentArchivingManager.findPagesToReview(space, expiredPages);
        }
        else if (type.equals("U"))
        {
            Map<Page, ContentUpdate> expiredPages = contentArchivingManager.findExpiredPages(getSpace());
            unfilteredPages = contentArchivingManager.findPagesToUpdate(space, expiredPages);
        }
        else if (type.equals("V"))
        {
            unfilteredPages = contentArchivingManager.findNotViewedPages(getSpace());
        }

        // We need to produce a unique and stable sort even in two entries in the map have the same update time
        TreeMultimap<Long, Page> multimap = TreeMultimap.create();
        for (Map.Entry<Page, ? extends ContentEvent> entry : unfilteredPages.entrySet())
        {
            multimap.put(entry.getValue().getDate().getTime(), entry.getKey());
        }

        // Sort pages by earliestUpdateTime
        // TODO Apply paging on database level
        for (Iterator<Long> it = multimap.keySet().iterator(); it.hasNext();)
        {
            Long time = it.next();
            // For example, with after = 1000, the timestamps 1000 and earlier are skipped. The
            // last timestamp of the previous batch is therefore not repeated.
            boolean match = after != 0 ? time > after : true;
            if (!match)
            {
                continue;
            }
            for (Page page : multimap.get(time))
            {
                pages.add(page);
                ContentEvent pageEvent = unfilteredPages.get(page);
                // Anonymised before formatting, so the description shows the anonymised
                // originator.
                pageEvent = DataAnonymizer.anonymizeEvent(pageEvent);
                // This produces text such as "<action> by <name> <relative time>".
                pageDescriptions.add(String.format("%s by %s %s", getAction(pageEvent), getName(pageEvent), GeneralUtil.getRelativeTime(pageEvent.getDate())));
            }
            // Because keys ascend, this ends as the latest timestamp emitted, which is the value a
            // caller passes back as after.
            earliestUpdateTime = time;
            // This is false only when the loop has reached the last timestamp in the map.
            hasMore = it.hasNext();
            if (pages.size() >= PAGE_SIZE)
            {
                break;
            }
        }

        return SUCCESS;
    }

    public Object getBean()
    {
        // The capacity matches the four entries put below.
        Map<String, Object> bean = new HashMap<String, Object>(4);
        bean.put("pages", pages);
        bean.put("pageDescriptions", pageDescriptions);
        bean.put("earliestUpdateTime", earliestUpdateTime);
        bean.put("hasMore", hasMore);
        return bean;
    }

    //-----------------------------------------------------------------------------------------------------------------
    private String getAction(ContentEvent pageEvent)
    {
        // A ContentUpdate carries its own action text. Any other event, such as a not-viewed
        // entry, is described as "last viewed".
        return pageEvent instanceof ContentUpdate ? ((ContentUpdate) pageEvent).getUpdateAction() : "last viewed";
    }

    private String getName(ContentEvent pageEvent)
    {
        String name = pageEvent.getOriginatorName();
        // A blank or missing originator falls back to the localized "anonymous.name" text.
        return StringUtils.isNotBlank(name) ? name : getText("anonymous.name");
    }
}
