package com.atlassian.confluence.standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.DefaultActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.java.ao.RawEntity;

import org.apache.log4j.Logger;

/**
 * Stand-in of the host: starts a plug-in's ActiveObjects module as the host does when it loads the plug-in.
 * It migrates the module's entities, then runs, in the order of their model versions, the upgrade tasks whose
 * model version is above the stored one, and stores each reached version in the global plug-in setting
 * {@link #MODEL_VERSION_KEY}, where the plug-in reads it. A later start with that version stored runs no task
 * again.
 */
public class ActiveObjectsUpgrader {

    private static final Logger log = Logger.getLogger(ActiveObjectsUpgrader.class);

    /** The global plug-in setting holding the plug-in's ActiveObjects model version. */
    public static final String MODEL_VERSION_KEY = DefaultActiveObjects.TABLE_PREFIX + "#";

    private final ActiveObjects activeObjects;
    private final PluginSettingsFactory pluginSettingsFactory;

    public ActiveObjectsUpgrader(ActiveObjects activeObjects, PluginSettingsFactory pluginSettingsFactory) {
        this.activeObjects = activeObjects;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Migrates the entities and runs the upgrade tasks above the stored model version.
     *
     * @param entityClasses the module's entity interfaces (each must extend net.java.ao.RawEntity)
     * @param upgradeTasks the module's upgrade tasks, in any order
     * @return the model version stored afterwards
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ModelVersion upgrade(Collection<? extends Class<?>> entityClasses,
            Collection<? extends ActiveObjectsUpgradeTask> upgradeTasks) {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Class<?> entityClass : entityClasses) {
            if (!RawEntity.class.isAssignableFrom(entityClass)) {
                throw new IllegalArgumentException("Not an ActiveObjects entity: " + entityClass.getName());
            }
            entities.add((Class<? extends RawEntity<?>>) entityClass);
        }
        activeObjects.migrate(entities.toArray(new Class[0]));
        log.info(entities.size() + " ActiveObjects entities migrated");

        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        Object stored = settings.get(MODEL_VERSION_KEY);
        ModelVersion current = ModelVersion.valueOf(stored != null ? stored.toString() : null);

        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>(upgradeTasks);
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : tasks) {
            ModelVersion target = task.getModelVersion();
            if (target.compareTo(current) <= 0) {
                log.debug("Skipping upgrade task " + task.getClass().getName() + " to model version " + target
                        + " (model version " + current + ")");
                continue;
            }
            log.info("Upgrading ActiveObjects model from version " + current + " to " + target + " with "
                    + task.getClass().getName());
            task.upgrade(current, activeObjects);
            current = target;
            settings.put(MODEL_VERSION_KEY, current.toString());
        }
        if (stored == null) {
            settings.put(MODEL_VERSION_KEY, current.toString());
        }
        return current;
    }
}
