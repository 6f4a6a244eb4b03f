package com.atlassian.confluence.mail.template;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import com.atlassian.core.task.Task;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.user.User;

/**
 * Stand-in of the host: a mail to one recipient, rendered with Velocity before it is queued. The body is
 * the template content set on the item (or else the classpath template named by templateName) rendered
 * with the context parameters added to the item. execute() "sends" it: the stand-in host keeps it and
 * marks it sent.
 */
public class PreRenderedMailNotificationQueueItem implements Task {

    private static final Logger log = Logger.getLogger(PreRenderedMailNotificationQueueItem.class);

    private static VelocityEngine engine;

    private final User recipient;
    private final String templateName;
    private final String subject;
    private final User sender;
    private final List<DataSource> relatedBodyParts;
    private final Map<String, Object> velocityContext = new LinkedHashMap<String, Object>();
    private String templateContent;
    private String body;
    private volatile boolean sent;

    private PreRenderedMailNotificationQueueItem(Builder builder) {
        this.recipient = builder.recipient;
        this.templateName = builder.templateName;
        this.subject = builder.subject;
        this.sender = builder.sender;
        this.relatedBodyParts = Collections.unmodifiableList(new ArrayList<DataSource>(builder.relatedBodyParts));
    }

    /** Starts a mail to the recipient with a classpath template name (may be empty) and a subject. */
    public static Builder with(User recipient, String templateName, String subject) {
        return new Builder(recipient, templateName, subject);
    }

    public void addVelocityContextParam(String key, Object value) {
        velocityContext.put(key, value);
    }

    /** The template text to render; it takes precedence over templateName. */
    public void setTemplateContent(String templateContent) {
        this.templateContent = templateContent;
    }

    /** Renders the body from the template and the context parameters. */
    public void render() {
        VelocityContext context = new VelocityContext();
        for (Map.Entry<String, Object> param : velocityContext.entrySet()) {
            context.put(param.getKey(), param.getValue());
        }
        StringWriter out = new StringWriter();
        String logTag = templateName != null && !templateName.isEmpty() ? templateName : "mail:" + subject;
        if (templateContent != null) {
            velocityEngine().evaluate(context, out, logTag, templateContent);
        } else if (templateName != null && !templateName.isEmpty()) {
            String resource = templateName.startsWith("/") ? templateName.substring(1) : templateName;
            InputStream in = ClassLoaderUtils.getResourceAsStream(resource, PreRenderedMailNotificationQueueItem.class);
            if (in == null) {
                throw new IllegalStateException("Mail template not found on the classpath: " + templateName);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                velocityEngine().evaluate(context, out, logTag, reader);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read mail template " + templateName, e);
            }
        } else {
            throw new IllegalStateException("Mail has neither template content nor template name: " + subject);
        }
        body = out.toString();
    }

    /** "Sends" the mail: renders it if that has not been done and marks it sent. */
    @Override
    public void execute() {
        if (body == null) {
            render();
        }
        sent = true;
        log.info("Mail sent to <" + (recipient != null ? recipient.getName() : null) + ">: " + subject);
    }

    /** The rendered body; null before render(). */
    public String getBody() {
        return body;
    }

    public User getRecipient() {
        return recipient;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String toString() {
        return "Mail[to=" + (recipient != null ? recipient.getName() : null) + ", subject=" + subject + "]";
    }

    /** The Velocity engine of mails, loading from the classpath. */
    private static synchronized VelocityEngine velocityEngine() {
        if (engine == null) {
            VelocityEngine e = new VelocityEngine();
            e.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
            e.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
            e.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
            e.init();
            engine = e;
        }
        return engine;
    }

    /** Fluent builder of a mail item. */
    public static final class Builder {
        private final User recipient;
        private final String templateName;
        private final String subject;
        private User sender;
        private final List<DataSource> relatedBodyParts = new ArrayList<DataSource>();

        private Builder(User recipient, String templateName, String subject) {
            this.recipient = recipient;
            this.templateName = templateName;
            this.subject = subject;
        }

        public Builder andSender(User sender) {
            this.sender = sender;
            return this;
        }

        /** Adds a part the body refers to (for example an inline image). */
        public Builder andRelatedBodyPart(DataSource bodyPart) {
            if (bodyPart != null) {
                this.relatedBodyParts.add(bodyPart);
            }
            return this;
        }

        public PreRenderedMailNotificationQueueItem build() {
            return new PreRenderedMailNotificationQueueItem(this);
        }
    }
}
