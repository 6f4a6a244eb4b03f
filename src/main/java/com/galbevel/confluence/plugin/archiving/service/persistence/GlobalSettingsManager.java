/*
 * Stores the global settings as a single ActiveObjects row that is created on demand. Reading
 * creates and saves the defaults when no row exists, and saving updates the existing row or
 * inserts one, both inside transactions. When several rows exist, every operation uses the one
 * with the lowest ID and leaves the rest alone.
 */
package com.galbevel.confluence.plugin.archiving.service.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.galbevel.confluence.plugin.archiving.model.GlobalSettings;
import com.galbevel.confluence.plugin.archiving.model.ao.GlobalSettingsAo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Entity manager for persisting and retrieving global settings.
 */
public class GlobalSettingsManager {

  private static Logger log = Logger.getLogger(GlobalSettingsManager.class);

  private ActiveObjects ao;

  public GlobalSettingsManager(final ActiveObjects ao) {
    this.ao = ao;
  }

  /**
   * The first read on an empty table persists the default settings, so later reads return that
   * stored row.
   */
  public GlobalSettings getGlobalSettings() {

    return ao.executeInTransaction(new TransactionCallback<GlobalSettings>() {
      public GlobalSettings doInTransaction() {
        final Option<GlobalSettingsAo> globalSettingsAoOption = findGlobalSettingsAo();

        if (globalSettingsAoOption.isEmpty()) {
          final GlobalSettings globalSettings = GlobalSettings.createDefault();
          save(globalSettings);
          return globalSettings;
        }

        return GlobalSettings.fromAo(globalSettingsAoOption.get());
      }
    });
  }

  /**
   * Acts as an upsert on the single settings row and returns its ID; only the trusted group and
   * the default global configuration ID are written.
   */
  public int save(final GlobalSettings settings) {

    return ao.executeInTransaction(new TransactionCallback<Integer>() {
      public Integer doInTransaction() {
        final Option<GlobalSettingsAo> globalSettingsAoOption = findGlobalSettingsAo();
        final GlobalSettingsAo globalSettingsAo;

        if (globalSettingsAoOption.isEmpty()) {
          final Map<String, Object> params = new HashMap<>();
          params.put("TRUSTED_GROUP", settings.getTrustedGroup());
          params.put("DEFAULT_GLOBAL_CONFIG_ID", settings.getDefaultGlobalConfigurationId());

          globalSettingsAo = ao.create(GlobalSettingsAo.class, params);
        } else {
          globalSettingsAo = globalSettingsAoOption.get();

          globalSettingsAo.setTrustedGroup(settings.getTrustedGroup());
          globalSettingsAo.setDefaultGlobalConfigurationId(settings.getDefaultGlobalConfigurationId());

          globalSettingsAo.save();
        }

        return globalSettingsAo.getID();
      }
    });
  }

  /**
   * Arrays.asList gives a fixed-size list that still supports in-place sorting, which the sort
   * below relies on.
   */
  private Option<GlobalSettingsAo> findGlobalSettingsAo() {
    final List<GlobalSettingsAo> globalSettingsAos = Arrays.asList(ao.find(GlobalSettingsAo.class));

    if (globalSettingsAos.isEmpty()) {
      return Option.none();
    }

    // The lowest ID is taken as the oldest; with IDs 7, 3 and 9 the row with ID 3 is returned and
    // a warning with the count is logged.
    if (globalSettingsAos.size() > 1) {
      // Use the oldest global settings object only; the others are left untouched.
      Collections.sort(globalSettingsAos, SETTINGS_AO_BY_ID_ASC_COMPARATOR);
      log.warn(String.format(
          "%d global settings found, using the oldest one. Open a support ticket at: https://support.example/ticket",
          globalSettingsAos.size()));
    }

    return Option.<GlobalSettingsAo> option(globalSettingsAos.get(0));
  }

  /**
   * Orders settings rows by ascending ID by boxing the first ID and comparing it with the second.
   */
  private static Comparator<GlobalSettingsAo> SETTINGS_AO_BY_ID_ASC_COMPARATOR = new Comparator<GlobalSettingsAo>() {
    public int compare(final GlobalSettingsAo o1, final GlobalSettingsAo o2) {
      return new Integer(o1.getID()).compareTo(o2.getID());
    }
  };
}
