/*
 * Runs a fixed sequence of steps against each space in turn, then hands all the spaces to a
 * closing hook. For every space it obtains an archiving actor through the actor helper and asks
 * each step from getSteps whether it applies. Each step that applies runs on a freshly loaded copy
 * of the space, in its own transaction. Subclasses supply beforeExecution, getSteps and
 * afterExecution, while this class fixes their order, hands one shared progress tracker to every
 * step and makes the final 100% report.
 */
package com.galbevel.confluence.plugin.archiving.service.task.base;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Function;
import com.galbevel.confluence.plugin.archiving.service.ContentArchivingManager;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorException;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorInvalidException;
import com.galbevel.confluence.plugin.archiving.service.exception.ArchivingActorNotFoundException;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleActorHelper;
import com.galbevel.confluence.plugin.archiving.service.support.ContentLifecycleStatusHelper;
import com.galbevel.confluence.plugin.archiving.service.support.PluginHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SpaceHelper;
import com.galbevel.confluence.plugin.archiving.service.support.SqlHelper;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskManager;
import com.galbevel.confluence.plugin.archiving.service.task.ContentLifecycleLongRunningTaskResultManager;
import com.galbevel.confluence.plugin.archiving.service.task.progress.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Contains template algorithm for running long tasks where content is oriented by space.
 * Sub-classes supply the specific steps for the algorithm.
 * 
 */
public abstract class AbstractSpaceOrientedLongRunningTask extends AbstractPageCountingLongRunningTask {
    private static Logger log = Logger.getLogger(AbstractPageCountingLongRunningTask.class);

    /**
     * Chooses who advances the shared progress tracker. With SPACE this class sets the total to
     * the space count and counts spaces; with PAGE it does neither, leaving the tracker to the
     * steps, which receive the same instance.
     */
    protected enum ProgressTrackerGranularity {
	PAGE, SPACE
    }

    /**
     * Defaults to SPACE. The value is read after beforeExecution returns and again after every
     * space, so a subclass can switch it as late as inside beforeExecution.
     */
    protected ProgressTrackerGranularity progressTrackerGranularity = ProgressTrackerGranularity.SPACE;

    public AbstractSpaceOrientedLongRunningTask(PageManager pageManager, SpaceManager spaceManager,
	    TransactionTemplate transactionTemplate, ContentLifecycleLongRunningTaskManager contentLifecycleLongRunningTaskManager,
	    ContentArchivingManager contentArchivingManager, ContentLifecycleActorHelper contentLifecycleActorHelper, ContentLifecycleStatusHelper contentLifecycleStatusHelper,
	    ContentLifecycleLongRunningTaskResultManager contentLifecycleLongRunningTaskResultManager, PluginHelper pluginHelper, SpaceHelper spaceHelper, SqlHelper sqlHelper, Option<Space> space,
	    String nodeName) {
	super(pageManager, spaceManager, transactionTemplate, contentLifecycleLongRunningTaskManager, contentArchivingManager, contentLifecycleActorHelper, contentLifecycleStatusHelper,
		contentLifecycleLongRunningTaskResultManager, pluginHelper, spaceHelper, sqlHelper, space, nodeName);
    }

    /**
     * Final, so subclasses shape a run only through the three hooks. Spaces are processed in list
     * order, and each one's 1-based position is passed to the steps as spaceIndex. Any exception
     * other than the three actor exceptions is not caught here, so it ends the run before
     * afterExecution and the final percentage.
     */
    @Override
    protected final void executeInternal(final List<Space> spaces, final int totalNumberOfPages) {
	final int totalSpaceCount = spaces.size();

	log.debug(String.format("Executing %s task on %d spaces (%d pages)", getName(), totalSpaceCount, totalNumberOfPages));

	// Runs before the tracker is fetched and the granularity is checked, so a granularity set here
	// takes effect for this run.
	beforeExecution(spaces, totalNumberOfPages);

	final ProgressTracker progressTracker = getClusterWideProgressTracker();
	if (progressTrackerGranularity == ProgressTrackerGranularity.SPACE) {
	    progressTracker.setTotalObjects(spaces.size());
	}

	int spaceIndex = 0;
	for (final Space space : spaces) {
	    spaceIndex++;

	    // Copied into a final local because the anonymous callbacks below can capture only
	    // effectively final variables.
	    final int spaceIndexFinal = spaceIndex;

	    try {
		// The helper runs the function for this space. If no usable actor is found it throws one
		// of the exceptions caught below, and none of this space's steps run.
		contentLifecycleActorHelper.withArchivingActor(space, new Function<Space, Void>() {
		    @Override
		    public Void apply(@Nullable Space space) {
			for (LongRunningTaskStep step : getSteps()) {

			    if (step.shouldBeExecuted(space)) {
				// Each step gets its own transaction, so steps on the same space never share one.
				transactionTemplate.execute(new TransactionCallback<Void>() {
				    @Override
				    public Void doInTransaction() {
					long start = System.currentTimeMillis();

					log.debug(String.format("Executing <%s/%s> step on <%s> (%d of %d spaces)", getName(), step.getName(), space.getKey(), spaceIndexFinal,
						spaces.size()));

					// fetch the space again inside the
					// transaction before running the step
					Space spaceReloaded = spaceManager.getSpace(space.getKey());

					// totalSpaceCount is the size captured before the loop and spaceIndexFinal is
					// this space's 1-based position.
					step.execute(spaceReloaded, totalSpaceCount, spaceIndexFinal, progressTracker);

					log.debug(String.format("<%s/%s> step completed on <%s> in %d ms", getName(), step.getName(), space.getKey(), System.currentTimeMillis() - start));

					return null;
				    }
				});

			    } else {
				log.debug(String.format("Skipping <%s/%s> step on <%s> (%d of %d spaces)", getName(), step.getName(), space.getKey(), spaceIndexFinal, spaces.size()));
			    }
			}

			return null;
		    }
		});
	    } catch (ArchivingActorNotFoundException ex) {
		// An actor failure only skips this space. The loop continues with the next one, and the
		// space is still counted below.
		log.warn(String.format("Failed to find any actor for <%s>, skipping task for this space", space.getKey()));

	    } catch (ArchivingActorInvalidException ex) {
		log.warn(String.format("Actor <%s> selected for <%s> is not available (deleted, disabled or permissions removed), skipping task for this space", ex.getActor(), space.getKey()));

	    } catch (ArchivingActorException ex) {
		log.warn(String.format("Failed to authenticate actor <%s> for <%s>, skipping task for this space", ex.getActor(), space.getKey()));
	    }

	    if (progressTrackerGranularity == ProgressTrackerGranularity.SPACE) {
		// The last space is never counted. With 3 spaces the count becomes 1 after the first, 2
		// after the second, and stays 2 after the third, so completion is reported by the
		// setPercentage(100) call at the end.
		if (spaceIndex < totalSpaceCount) {
		    progressTracker.incrementCurrentCount();
		}
	    }
	}

	// afterExecution receives every input space, including ones skipped for actor failures, all
	// reloaded by key within one shared transaction.
	transactionTemplate.execute(new TransactionCallback<Void>() {
	    @Override
	    public Void doInTransaction() {
		// reload all spaces inside the transaction before handing
		// them to afterExecution
		List<Space> spacesReloaded = new ArrayList<Space>(spaces.size());

		for (Space space : spaces) {
		    spacesReloaded.add(spaceManager.getSpace(space.getKey()));
		}

		afterExecution(spacesReloaded);

		return null;
	    }
	});

	// Reported only after afterExecution returns, whatever the granularity.
	progressTracker.setPercentage(100);

	log.debug(String.format("%s task completed on %d spaces", getName(), totalSpaceCount));
    }

    /**
     * Called at beginning of {@link #executeInternal(List, int)} before running {@link #getSteps()}.
     * 
     * @param spaces
     *            spaces being operated on
     * @param totalPages
     *            total number of pages in input spaces
     */
    protected abstract void beforeExecution(List<Space> spaces, int totalPages);

    /**
     * Defines list of steps to be executed for each spaces. {@link LongRunningTaskStep#shouldBeExecuted(Space)} will be called for each space, and if true,
     * {@link LongRunningTaskStep#execute(Space, int, int, ProgressTracker)} will be executed.
     * 
     * @return list of steps
     */
    protected abstract List<? extends LongRunningTaskStep> getSteps();

    /**
     * Called at end of {@link #executeInternal(List, int)} after having run {@link #getSteps()} for all spaces.
     * 
     * @param spaces
     *            spaces that were operated on
     */
    protected abstract void afterExecution(List<Space> spaces);
}
