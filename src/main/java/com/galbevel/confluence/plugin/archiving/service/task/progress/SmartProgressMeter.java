/*
 * Tracks task progress on top of ProgressMeter and turns the percentage into status text. The
 * percentage cannot reach 100 until markCompleted sets the completed flag. While progress is
 * strictly between 0 and 100, the status is the in-progress message formatted with the current
 * count and total; at 100 it becomes the completed message.
 */
package com.galbevel.confluence.plugin.archiving.service.task.progress;

import com.atlassian.core.util.ProgressMeter;
import com.google.common.base.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;

public class SmartProgressMeter extends ProgressMeter implements ProgressTracker {
    private static final Logger log = Logger.getLogger(SmartProgressMeter.class);

    private String inProgressMessage;
    /**
     * Fixed at construction, unlike inProgressMessage, which setInProgressMessage can replace.
     */
    private final String completedMessage;

    private boolean completed = false;

    public SmartProgressMeter() {
	this("", "");
    }

    /**
     * inProgressMessage is used as a format string that receives the current count, then the
     * total. For example, "%d of %d" with count 3 and total 10 gives "3 of 10".
     */
    public SmartProgressMeter(String inProgressMessage, String completedMessage) {
	this.inProgressMessage = inProgressMessage;
	this.completedMessage = completedMessage;

	// Runs the percentage rule with completed still false, so a new meter starts at 0 percent
	// whatever the total.
	setPercentage(0);
    }

    @JsonIgnore
    public boolean isFailed() {
	return !isCompletedSuccessfully();
    }

    public String getInProgressMessage() {
	return inProgressMessage;
    }

    @Override
    public void setInProgressMessage(String inProgressMessage) {
	this.inProgressMessage = inProgressMessage;
    }

    public String getCompletedMessage() {
	return completedMessage;
    }

    @Override
    public void setPercentage(int count, int total) {
	log.trace(String.format("setPercentage(%d, %d)", count, total));

	super.setPercentage(count, total);
    }

    @Override
    public synchronized void setPercentage(int percentageComplete) {
	log.trace(String.format("setPercentage(%d)", percentageComplete));

	// Without a positive total the argument is ignored: the percentage is 100 once completed is
	// set, and 0 before that.
	if (getTotal() > 0) {
	    // hold at 99% until markCompleted() has been called
	    boolean readyButNotMarkedCompleted = !completed && percentageComplete >= 100;
	    // For example, with total 10 and completed unset, setPercentage(100) stores 99 and the
	    // in-progress status is written.
	    super.setPercentage(readyButNotMarkedCompleted ? 99 : percentageComplete);

	    if (0 < getPercentageComplete() && getPercentageComplete() < 100) {
		if (StringUtils.isNotBlank(inProgressMessage)) {
		    setStatus(String.format(inProgressMessage, super.getCurrentCount(), super.getTotal()));
		}

	    } else if (getPercentageComplete() >= 100) {
		// A blank completed message is still written here, unlike the in-progress message, which
		// is skipped when blank.
		setStatus(completedMessage);
	    }
	} else {
	    super.setPercentage(completed ? 100 : 0);
	}
    }

    @Override
    public void incrementCurrentCount() {
	// Builds on the getter and setCurrentCount, so it adds exactly one to whatever count is stored
	// now.
	setCurrentCount(getCurrentCount() + 1);
    }

    @Override
    public void markCompleted() {
	this.completed = true;
	// completed is set first so that setPercentage lets 100 through. With no positive total the
	// percentage becomes 100, but the status is left unchanged.
	setPercentage(100);
    }

    public boolean isCompleted() {
	return completed;
    }

    @Override
    public String toString() {
	return Objects.toStringHelper(getClass()).add("percentageComplete", getPercentageComplete()).add("currentCount", getCurrentCount()).add("total", getTotal()).add("completed", completed)
		.add("completedSuccessfully", isCompletedSuccessfully()).add("status", getStatus()).toString();
    }
}
