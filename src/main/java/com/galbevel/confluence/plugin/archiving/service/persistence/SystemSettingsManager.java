/*
 * Exposes tuning limits and UI switches read once from JVM system properties named with the carch.
 * prefix, falling back to built-in defaults. Each value is a static final field filled when the
 * class is initialized, so property changes made afterwards are not seen. A small extractor
 * interface lets one generic lookup handle both integer and boolean properties.
 */
package com.galbevel.confluence.plugin.archiving.service.persistence;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;

/**
 * Entity manager responsible for retrieving system settings (which are passed through system properties).
 */
public class SystemSettingsManager {

  /**
   * Declared before the setting fields because static initializers run in textual order and
   * getPropertyValue logs through this logger.
   */
  private static Logger log = Logger.getLogger(SystemSettingsManager.class);

  private static final String SETTING_PROPERTY_NAME_PREFIX = "carch.";

  /**
   * For example, starting the JVM with -Dcarch.events.maxSpaces=50 makes this 50; without the
   * property it is 1000.
   */
  private static final int eventsMaxSpaces = getPropertyValue(SETTING_PROPERTY_NAME_PREFIX + "events.maxSpaces", 1000,
      new IntegerPropertyExtractor());

  private static final int eventsMaxPagesPerSpace = getPropertyValue(SETTING_PROPERTY_NAME_PREFIX
      + "events.maxPagesPerSpace", 200, new IntegerPropertyExtractor());

  private static final int notificationsMaxSpaces = getPropertyValue(SETTING_PROPERTY_NAME_PREFIX
      + "notifications.maxSpaces", 1000, new IntegerPropertyExtractor());

  private static final int notificationsMaxPagesPerSpace = getPropertyValue(SETTING_PROPERTY_NAME_PREFIX
      + "notifications.maxPagesPerSpace", 100000, new IntegerPropertyExtractor());

  private static final int emailsMaxSpaces = getPropertyValue(SETTING_PROPERTY_NAME_PREFIX + "emails.maxSpaces", 200,
      new IntegerPropertyExtractor());

  private static final int emailsMaxPagesPerSpace = getPropertyValue(SETTING_PROPERTY_NAME_PREFIX
      + "emails.maxPagesPerSpace", 100, new IntegerPropertyExtractor());

  private static final boolean hideLastViewer = getPropertyValue(SETTING_PROPERTY_NAME_PREFIX + "ui.hideLastViewer",
      false, new BooleanPropertyExtractor());

  private static final boolean hideLastUpdater = getPropertyValue(SETTING_PROPERTY_NAME_PREFIX + "ui.hideLastUpdater",
      false, new BooleanPropertyExtractor());

  public static int getEventsMaxSpaces() {
    return eventsMaxSpaces;
  }

  public static int getEventsMaxPagesPerSpace() {
    return eventsMaxPagesPerSpace;
  }

  public static int getNotificationsMaxSpaces() {
    return notificationsMaxSpaces;
  }

  public static int getNotificationsMaxPagesPerSpace() {
    return notificationsMaxPagesPerSpace;
  }

  public static int getEmailsMaxSpaces() {
    return emailsMaxSpaces;
  }

  public static int getEmailsMaxPagesPerSpace() {
    return emailsMaxPagesPerSpace;
  }

  public static boolean isHideLastViewer() {
    return hideLastViewer;
  }

  public static boolean isHideLastUpdater() {
    return hideLastUpdater;
  }

  /**
   * A null from the extractor is treated as not set, and the default is used and logged in that
   * case.
   */
  private static <T> T getPropertyValue(final String propertyName, final T defaultValue,
      final PropertyExtractor<T> propertyExtractor) {
    T value = propertyExtractor.extract(propertyName);

    if (value == null) {
      value = defaultValue;
      log.debug(String.format("System property <%s> is NOT set, using %s (default value)", propertyName, defaultValue));
    } else {
      log.debug(String.format("System property <%s> is set to %s", propertyName, value));
    }

    return value;
  }

  private static class IntegerPropertyExtractor implements PropertyExtractor<Integer> {

    /**
     * Integer.getInteger returns null when the property is missing or cannot be decoded as an
     * integer, so a value such as abc falls back to the default.
     */
    public Integer extract(final String propertyName) {
      return Integer.getInteger(propertyName);
    }
  }

  private static class BooleanPropertyExtractor implements PropertyExtractor<Boolean> {

    /**
     * BooleanUtils.toBoolean accepts forms such as true, yes and on, ignoring case, and gives
     * false for anything else, including a missing property.
     */
    public Boolean extract(final String propertyName) {
      final String property = System.getProperty(propertyName);
      return BooleanUtils.toBoolean(property);
    }
  }

  private static interface PropertyExtractor<T> {

    T extract(String propertyName);
  }
}
