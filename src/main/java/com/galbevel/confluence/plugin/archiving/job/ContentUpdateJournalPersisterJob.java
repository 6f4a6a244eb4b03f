/*
 * Persister job bound to the content update tracker: each scheduled run persists that tracker's
 * update event journal.
 */
package com.galbevel.confluence.plugin.archiving.job;

import com.galbevel.confluence.plugin.archiving.service.eventindex.ContentUpdateTracker;

import org.apache.log4j.Logger;

/**
 * Content change journal persister job implementation.
 */
public class ContentUpdateJournalPersisterJob extends AbstractContentEventJournalPersisterJob<ContentUpdateTracker>
{
    //
    //
    // static fields
    //
    private static Logger logger = Logger.getLogger(ContentUpdateJournalPersisterJob.class);


    //
    //
    // abstract class implementation
    //

    /** {@inheritDoc} */
    @Override
    protected String getEventName()
    {
        // Through the base class's getName this yields the job name "Content Update Journal
        // Persister".
        return "update";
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
