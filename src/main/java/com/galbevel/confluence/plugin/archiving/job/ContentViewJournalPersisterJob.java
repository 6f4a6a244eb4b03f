/*
 * Persister job bound to the content view tracker: each scheduled run persists that tracker's view
 * event journal.
 */
package com.galbevel.confluence.plugin.archiving.job;

import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentViewTracker;

import org.apache.log4j.Logger;

/**
 * Content view journal persister job implementation.
 */
public class ContentViewJournalPersisterJob extends AbstractContentEventJournalPersisterJob<ContentViewTracker>
{
    //
    //
    // static fields
    //
    private static Logger logger = Logger.getLogger(ContentViewJournalPersisterJob.class);


    //
    //
    // abstract class implementation
    //

    /** {@inheritDoc} */
    @Override
    protected String getEventName()
    {
        // Through the base class's getName this yields the job name "Content View Journal
        // Persister".
        return "view";
    }

    /**
     * Receives the start and completion debug messages for this job.
     */
    @Override
    protected Logger getLogger()
    {
        return logger;
    }

}
