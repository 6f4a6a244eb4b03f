package com.atlassian.confluence.standin;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.mail.template.PreRenderedMailNotificationQueueItem;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.DefaultLongRunningTaskManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.core.task.DefaultMultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.core.task.longrunning.LongRunningTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Stand-in of the host: the commands of the stand-in host, one a line: content ({@code user}, {@code login},
 * {@code space}, {@code page}, {@code edit}, {@code label}) made through the host's managers so the host's events
 * fire; requests ({@code get}, {@code post}) to actions and REST resources; {@code job}, {@code tasks},
 * {@code mail} and {@code menu}. Words may be quoted ("two words"); {@code name=value} words are parameters,
 * {@code header:name=value} words request headers; a path may also carry a query ({@code /x?name=value}).
 */
public class HostCommands {

    private static final Logger log = Logger.getLogger(HostCommands.class);
    private static final long TASK_WAIT_MILLIS = 120_000;

    private final Host host;

    public HostCommands(Host host) {
        this.host = host;
    }

    /** Runs one command line; what it prints (an error line when it fails). */
    public String run(String line) {
        List<String> words = split(line);
        if (words.isEmpty()) {
            return "";
        }
        try {
            return execute(words.get(0), words.subList(1, words.size()));
        } catch (Exception | LinkageError e) {
            log.debug("Command failed: " + line, e);
            StringBuilder out = new StringBuilder("error: ").append(e);
            for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                out.append("\n  caused by: ").append(cause);
            }
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0) {
                out.append("\n  at ").append(trace[0]);
            }
            return out.append('\n').toString();
        } finally {
            DefaultLongRunningTaskManager tasks = host.getBean(DefaultLongRunningTaskManager.class);
            if (tasks != null) {
                tasks.startQueued();
            }
        }
    }

    private String execute(String command, List<String> args) throws Exception {
        Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        List<String> plain = new ArrayList<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (arg.startsWith("header:") && equals > 0) {
                headers.put(arg.substring(7, equals), arg.substring(equals + 1));
            } else if (equals > 0 && !arg.startsWith("/")) {
                params.computeIfAbsent(arg.substring(0, equals), k -> new ArrayList<>()).add(arg.substring(equals + 1));
            } else {
                plain.add(arg);
            }
        }
        switch (command) {
            case "user":
                UserStore users = need(UserStore.class);
                users.addUser(arg(plain, 0, "NAME"), plain.size() > 1 && plain.get(1).equals("admin"));
                return "user " + plain.get(0) + " created\n";
            case "login":
                need(UserStore.class).login(arg(plain, 0, "NAME"));
                return "logged in as " + plain.get(0) + "\n";
            case "space":
                Space space = need(SpaceManager.class).createSpace(arg(plain, 0, "KEY"),
                        String.join(" ", plain.subList(1, plain.size())), null, AuthenticatedUserThreadLocal.get());
                return "space " + space.getKey() + " created, home page " + space.getHomePage().getId() + "\n";
            case "page":
                return createPage(plain, params);
            case "edit":
                return editPage(plain, params);
            case "label":
                return labelPage(plain);
            case "get":
            case "post":
                return request(command.toUpperCase(), arg(plain, 0, "PATH"), params, headers);
            case "job":
                return runJob(arg(plain, 0, "KEY"));
            case "tasks":
                return tasks();
            case "mail":
                return mail();
            case "menu":
                return menu(plain.isEmpty() ? null : plain.get(0));
            default:
                return "unknown command: " + command
                        + " (user, login, space, page, edit, label, get, post, job, tasks, mail, menu)\n";
        }
    }

    private String createPage(List<String> plain, Map<String, List<String>> params) throws ParseException {
        Space space = need(SpaceManager.class).getSpace(arg(plain, 0, "KEY"));
        if (space == null) {
            return "no space " + plain.get(0) + "\n";
        }
        PageManager pages = need(PageManager.class);
        Page page = new Page();
        page.setSpace(space);
        page.setTitle(String.join(" ", plain.subList(1, plain.size())));
        page.setBodyAsString(first(params, "body"));
        String parentId = first(params, "parent");
        Page parent = parentId != null ? pages.getPage(Long.parseLong(parentId)) : null;
        if (parentId != null && parent == null) {
            return "no page " + parentId + "\n";
        }
        if (parent != null) {
            page.setParentPage(parent);
        }
        Date date = date(params);
        if (date != null) {
            page.setCreationDate(date);
            page.setLastModificationDate(date);
        }
        page.setCreator(AuthenticatedUserThreadLocal.get());
        page.setLastModifier(AuthenticatedUserThreadLocal.get());
        pages.saveContentEntity(page, DefaultSaveContext.DEFAULT);
        return page.getId() + "\n";
    }

    private String editPage(List<String> plain, Map<String, List<String>> params) throws ParseException {
        Page page = need(PageManager.class).getPage(Long.parseLong(arg(plain, 0, "ID")));
        if (page == null) {
            return "no page " + plain.get(0) + "\n";
        }
        Date date = date(params);
        String body = first(params, "body");
        need(PageManager.class).saveNewVersion(page, p -> {
            if (body != null) {
                p.setBodyAsString(body);
            }
            if (date != null) {
                p.setLastModificationDate(date);
            }
        }, DefaultSaveContext.DEFAULT);
        return "page " + page.getId() + " saved, version " + page.getVersion() + "\n";
    }

    private String labelPage(List<String> plain) {
        Page page = need(PageManager.class).getPage(Long.parseLong(arg(plain, 0, "ID")));
        Label label = ContentStore.parseLabel(arg(plain, 1, "LABEL"), Namespace.GLOBAL);
        if (page == null || label == null) {
            return page == null ? "no page " + plain.get(0) + "\n" : "bad label " + plain.get(1) + "\n";
        }
        need(LabelManager.class).addLabel(page, label);
        return "page " + page.getId() + " labelled " + label.getName() + "\n";
    }

    private String request(String method, String path, Map<String, List<String>> params, Map<String, String> headers)
            throws Exception {
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String pair : path.substring(query + 1).split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(equals < 0 ? "" : pair.substring(equals + 1));
            }
            path = path.substring(0, query);
        }
        if (host.getRest().handles(path)) {
            return host.getRest().handle(method, path, params, headers);
        }
        return host.getActions().handle(method, path, params, headers);
    }

    /** Runs a scheduled job of the plug-in now, as the scheduler does. */
    private String runJob(String key) throws Exception {
        PluginDescriptor.Job job = host.getDescriptor().jobs.get(key);
        if (job == null) {
            return "no job " + key + " (jobs: " + host.getDescriptor().jobs.keySet() + ")\n";
        }
        Class<?> jobClass = host.getClassLoader().loadClass(job.className());
        Job instance = (Job) host.getWiring().create(jobClass);
        JobDetail detail = new JobDetail(job.key(), "plugin", jobClass);
        SimpleTrigger trigger = new SimpleTrigger(job.key() + "-trigger", "plugin");
        Date now = new Date();
        // Unlike a run by the Quartz scheduler, which passes itself and the trigger's real
        // previous and next fire times, this context has a null scheduler, no calendar and null
        // previous and next fire times. Its job data map is also empty, so a job that reads any of
        // these gets nothing from them here.
        JobExecutionContext context = new JobExecutionContext(null,
                new TriggerFiredBundle(detail, trigger, null, false, now, now, null, null), instance);
        instance.execute(context);
        return "job " + key + " ran\n";
    }

    /** Waits for the long-running tasks and prints each one's status. */
    private String tasks() throws InterruptedException {
        DefaultLongRunningTaskManager manager = need(DefaultLongRunningTaskManager.class);
        boolean ended = manager.waitForAllTasks(TASK_WAIT_MILLIS);
        StringBuilder out = new StringBuilder();
        for (Map.Entry<LongRunningTaskId, LongRunningTask> e : manager.getTrackedTasks().entrySet()) {
            LongRunningTask task = e.getValue();
            Throwable failure = manager.getFailure(e.getKey());
            out.append("task ").append(e.getKey()).append(": ").append(task.getName())
                    .append(" - ").append(task.getPercentageComplete()).append("% ")
                    .append(task.isComplete() ? (task.isSuccessful() ? "succeeded" : "failed") : "not complete")
                    .append(" - ").append(task.getCurrentStatus())
                    .append(failure != null ? " - " + failure : "").append('\n');
        }
        if (!ended) {
            out.append("tasks still running after ").append(TASK_WAIT_MILLIS / 1000).append(" s\n");
        }
        return out.length() == 0 ? "no tasks\n" : out.toString();
    }

    /** Prints the mails queued, then sends them (the queue empties). */
    private String mail() {
        DefaultMultiQueueTaskManager queues = need(DefaultMultiQueueTaskManager.class);
        StringBuilder out = new StringBuilder();
        for (Task task : queues.getTasks("mail")) {
            if (task instanceof PreRenderedMailNotificationQueueItem item) {
                if (item.getBody() == null) {
                    item.render();
                }
                out.append("mail to ").append(item.getRecipient() != null ? item.getRecipient().getName() : null)
                        .append(": ").append(item.getSubject()).append('\n').append(item.getBody()).append('\n');
            } else {
                out.append("mail ").append(task).append('\n');
            }
        }
        int sent = queues.flush("mail");
        return out.append(sent).append(" mail(s) sent\n").toString();
    }

    /** The plug-in's web items whose conditions pass for the space (none: global), by section and weight. */
    private String menu(String spaceKey) throws Exception {
        Space space = spaceKey != null ? need(SpaceManager.class).getSpace(spaceKey) : null;
        Map<String, Object> context = new LinkedHashMap<>(host.getContextItems());
        context.put(BaseConfluenceCondition.CONTEXT_KEY, new DefaultWebInterfaceContext(space, spaceKey));
        context.put("space", space);
        context.put("spaceKey", spaceKey);
        context.put("req", new HostRequest("GET", "/", Map.of()));
        StringBuilder out = new StringBuilder();
        List<PluginDescriptor.WebItem> items = new ArrayList<>(host.getDescriptor().webItems);
        items.sort(Comparator.comparing(PluginDescriptor.WebItem::section).thenComparingInt(PluginDescriptor.WebItem::weight));
        for (PluginDescriptor.WebItem item : items) {
            if (shows(item, context)) {
                out.append(item.section()).append(": ").append(HostTexts.getText(item.labelKey())).append(" -> ")
                        .append(item.link() == null ? "" : host.evaluate(item.link(), context)).append('\n');
            }
        }
        return out.length() == 0 ? "no web items\n" : out.toString();
    }

    private boolean shows(PluginDescriptor.WebItem item, Map<String, Object> context) throws Exception {
        for (PluginDescriptor.Condition c : item.conditions()) {
            BaseConfluenceCondition condition =
                    (BaseConfluenceCondition) host.getWiring().create(host.getClassLoader().loadClass(c.className()));
            condition.init(c.params());
            if (condition.shouldDisplay(context) == c.invert()) {
                return false;
            }
        }
        return true;
    }

    private <T> T need(Class<T> type) {
        T bean = host.getBean(type);
        if (bean == null) {
            throw new IllegalStateException("The host has no single " + type.getName());
        }
        return bean;
    }

    private static String arg(List<String> plain, int index, String name) {
        if (plain.size() <= index) {
            throw new IllegalArgumentException(name + " missing");
        }
        return plain.get(index);
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Date date(Map<String, List<String>> params) throws ParseException {
        String date = first(params, "date");
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(date);
    }

    /** Splits a line into words; double quotes group words and are dropped. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    words.add(word.toString());
                    word.setLength(0);
                    any = false;
                }
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(word.toString());
        }
        return words;
    }
}
