package com.atlassian.activeobjects.external;

/**
 * Stand-in of the host: an upgrade of a plug-in's ActiveObjects data model to {@link #getModelVersion()}; the
 * host runs it when the stored model version is below that version.
 */
public interface ActiveObjectsUpgradeTask {

    /** The model version the data has after this task. */
    ModelVersion getModelVersion();

    /**
     * Upgrades the data.
     *
     * @param currentVersion the model version stored before this task
     * @param ao the plug-in's ActiveObjects
     */
    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
