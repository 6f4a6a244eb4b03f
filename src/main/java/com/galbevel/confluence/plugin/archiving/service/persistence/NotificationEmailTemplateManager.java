/*
 * Serves notification email templates per type, using a stored row when one exists and otherwise a
 * default built from a bundled HTML resource. Rows are matched by the type's short name; update
 * creates or edits the row, and reset deletes it so the next read falls back to the default again.
 * Each public method is marked @Transactional.
 */
package com.galbevel.confluence.plugin.archiving.service.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.core.util.ClassLoaderUtils;
import com.galbevel.confluence.plugin.archiving.model.NotificationEmailTemplate;
import com.galbevel.confluence.plugin.archiving.model.ao.NotificationEmailTemplateAo;
import com.galbevel.confluence.plugin.archiving.model.type.NotificationEmailTemplateType;

import java.io.InputStream;
import java.util.Date;

import net.java.ao.DBParam;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Entity manager responsible for storing and retrieving notification email templates.
 */
public class NotificationEmailTemplateManager {

  private static Logger log = Logger.getLogger(NotificationEmailTemplateManager.class);

  private ActiveObjects ao;

  public NotificationEmailTemplateManager(final ActiveObjects ao) {
    this.ao = ao;
  }

  /**
   * A missing row yields NotificationEmailTemplate.createDefault with the bundled content, which
   * is null when that resource could not be read.
   */
  @Transactional
  public NotificationEmailTemplate getNotificationEmailTemplate(
      final NotificationEmailTemplateType notificationEmailType) {
    final NotificationEmailTemplateAo notificationEmailAo = findNotificationEmailTemplateByType(notificationEmailType);

    if (notificationEmailAo == null) {
      // Build notification email template object from default template content
      return NotificationEmailTemplate.createDefault(notificationEmailType,
          getDefaultTemplateContent(notificationEmailType));
    } else {
      return NotificationEmailTemplate.fromAo(notificationEmailType, notificationEmailAo);
    }
  }

  /**
   * If several rows share a type, the first one ActiveObjects returns is used; null means none
   * exists.
   */
  private NotificationEmailTemplateAo findNotificationEmailTemplateByType(
      final NotificationEmailTemplateType notificationEmailType) {
    final NotificationEmailTemplateAo[] notificationEmailAos = ao.find(NotificationEmailTemplateAo.class,
        "TYPE = ?", notificationEmailType.getShortName());

    return (notificationEmailAos.length > 0) ? notificationEmailAos[0] : null;
  }

  /**
   * Creates a row with the given subject and content or replaces the existing row's fields; in
   * both cases the updated timestamp is set to now and the row is saved.
   */
  @Transactional
  public void updateNotificationEmailTemplate(final NotificationEmailTemplateType notificationEmailType,
      final String subject, final String content) {

    NotificationEmailTemplateAo notificationEmailAo = findNotificationEmailTemplateByType(notificationEmailType);

    if (notificationEmailAo == null) {
      notificationEmailAo = createNotificationEmailTemplate(notificationEmailType, subject, content);
    } else {
      notificationEmailAo.setSubject(subject);
      notificationEmailAo.setContent(content);
    }

    notificationEmailAo.setUpdated(new Date());
    notificationEmailAo.save();
  }

  /**
   * Deleting the stored row is how a template reverts to its default; with no stored row this does
   * nothing.
   */
  @Transactional
  public void resetNotificationEmailTemplate(final NotificationEmailTemplateType notificationEmailType) {
    final NotificationEmailTemplateAo notificationEmailAo = findNotificationEmailTemplateByType(notificationEmailType);
    if (notificationEmailAo != null) {
      ao.delete(notificationEmailAo);
    }
  }

  private NotificationEmailTemplateAo createNotificationEmailTemplate(
      final NotificationEmailTemplateType notificationEmailType, final String subject, final String content) {

    return ao.create(NotificationEmailTemplateAo.class, new DBParam("TYPE", notificationEmailType.getShortName()),
        new DBParam("SUBJECT", subject), new DBParam("CONTENT", content), new DBParam("UPDATED", new Date()));
  }

  /**
   * Loads templates/email/html/ plus the type's default file name from the classpath. Any
   * exception while reading is logged and yields null, and the stream is closed in every case.
   */
  private String getDefaultTemplateContent(final NotificationEmailTemplateType notificationEmailType) {
    String content = null;

    final String resourceName = "templates/email/html/" + notificationEmailType.getDefaultTemplateFileName();
    final InputStream in = ClassLoaderUtils.getResourceAsStream(resourceName, getClass());

    try {
      content = IOUtils.toString(in);
    } catch (Exception ex) {
      log.error(String.format("Failed to load default notification email template <%s>", resourceName));
    } finally {
      IOUtils.closeQuietly(in);
    }

    return content;
  }
}
