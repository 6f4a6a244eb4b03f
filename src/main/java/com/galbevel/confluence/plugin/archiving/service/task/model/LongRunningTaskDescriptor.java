/*
 * Holds a serializable snapshot of a running task: its name, space key, task id, node name, start
 * time and progress meter. The full constructor sets the values once, and getters expose them with
 * no setters. The no-argument constructor leaves every field null or zero.
 */
package com.galbevel.confluence.plugin.archiving.service.task.model;

import com.google.common.base.Objects;
import com.galbevel.confluence.plugin.archiving.service.task.progress.SmartProgressMeter;

import java.io.Serializable;

public class LongRunningTaskDescriptor implements Serializable {
    private String name;
    private String spaceKey;
    private String taskId;
    private String nodeName;
    private long startTime;
    private SmartProgressMeter progressMeter;

    public LongRunningTaskDescriptor() {
    }

    public LongRunningTaskDescriptor(String name, String spaceKey, String taskId, String nodeName, long startTime, SmartProgressMeter progressMeter) {
	this.name = name;
	this.spaceKey = spaceKey;
	this.taskId = taskId;
	this.nodeName = nodeName;
	this.startTime = startTime;
	this.progressMeter = progressMeter;
    }

    public String getName() {
	return name;
    }

    public String getSpaceKey() {
	return spaceKey;
    }

    public String getTaskId() {
	return taskId;
    }

    public String getNodeName() {
	return nodeName;
    }

    public long getStartTime() {
	return startTime;
    }

    public SmartProgressMeter getProgressMeter() {
	return progressMeter;
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == null) {
	    return false;
	}
	// The exact class must match, so an instance of a subclass never equals a plain descriptor.
	if (getClass() != obj.getClass()) {
	    return false;
	}
	final LongRunningTaskDescriptor other = (LongRunningTaskDescriptor) obj;

	// Only name, taskId and progressMeter are compared, so descriptors that differ in spaceKey,
	// nodeName or startTime still count as equal.
	return Objects.equal(this.name, other.name) && Objects.equal(this.taskId, other.taskId) && Objects.equal(this.progressMeter, other.progressMeter);
    }

    @Override
    public int hashCode() {
	// Hashes the same three fields as equals, keeping the two consistent.
	return Objects.hashCode(name, taskId, progressMeter);
    }

    @Override
    public String toString() {
	return Objects.toStringHelper(getClass()).add("name", name).add("spaceKey", spaceKey).add("taskId", taskId).add("nodeName", nodeName).add("startTime", startTime)
		.add("progressMeter", progressMeter).toString();
    }
}
