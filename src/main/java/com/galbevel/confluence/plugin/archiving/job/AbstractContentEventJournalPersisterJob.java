/*
 * Persists the event journal held by a content event tracker on each run, once the base class's
 * licence gate passes. Subclasses fix the tracker type T through the generic parameter, supply the
 * event name used to build the job name, and supply a logger. The tracker is injected by setter
 * and must be set before the job runs.
 */
package com.galbevel.confluence.plugin.archiving.job;

import com.galbevel.confluence.plugin.archiving.service.eventindex.AbstractContentEventTracker;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Abstract content event journal persister job implementation.
 */
abstract class AbstractContentEventJournalPersisterJob<T extends AbstractContentEventTracker>
        extends AbstractArchivingJob
{
    //
    //
    // instance fields
    //
    private T contentEventTracker;




    //
    //
    // spring injection
    //
    public void setContentEventTracker(final T contentEventTracker)
    {
        this.contentEventTracker = contentEventTracker;
    }

    

    //
    //
    // abstract class implementation
    //

    /** {@inheritDoc} */
    @Override
    public void doBusinessLogic(final JobExecutionContext jobExecutionContext) throws JobExecutionException
    {
        // The whole job body is this single delegation. What gets persisted and how is decided
        // entirely by the injected tracker.
        contentEventTracker.persistContentEventJournal();
    }





    //
    //
    // abstract event name definition
    //
    protected abstract String getEventName();




    //
    //
    // protected methods
    //
    @Override
    protected String getName()
    {
        // StringUtils.capitalize upper-cases only the first letter. For example, "update" becomes
        // "Content Update Journal Persister".
        return String.format("Content %s Journal Persister", StringUtils.capitalize(getEventName()));
    }

}
