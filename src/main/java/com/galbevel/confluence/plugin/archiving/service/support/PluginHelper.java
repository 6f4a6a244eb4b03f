/*
 * Reads the installed version of this plugin by its key through a PluginAccessor supplied by the
 * setter, and changes log4j logger levels.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PluginHelper {

	private PluginAccessor pluginAccessor;

	public void setPluginAccessor(PluginAccessor pluginAccessor) {
		this.pluginAccessor = pluginAccessor;
	}

	public String getPluginVersion() {
		Plugin plugin = pluginAccessor.getPlugin("com.galbevel.confluence.plugin.archiving");
		return plugin != null ? plugin.getPluginInformation().getVersion() : null;
	}

	/**
	 * @return Old logging level on the specified category prior to setting.
	 */
	public static Level setLoggingLevel(String loggerName, Level level) {

		Logger logger = Logger.getLogger(loggerName);

		// getLevel returns only a level set directly on this logger, possibly null; passing that
		// null back later restores inheritance.
		Level oldLevel = logger.getLevel();

		logger.setLevel(level);

		return oldLevel;
	}
}
