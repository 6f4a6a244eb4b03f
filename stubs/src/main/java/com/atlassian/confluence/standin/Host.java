package com.atlassian.confluence.standin;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Stand-in of the host: loads a plug-in from its descriptor into the stand-in host and runs the commands of a
 * user or of the host itself ({@link HostCommands}). Booting registers the host's database and every stand-in
 * service of {@code standin/*.properties}, then the plug-in's components, checks its component imports, runs its
 * ActiveObjects upgrade, and keeps its actions, REST resources, jobs, web items and velocity context items.
 * <p>
 * For tests: {@code try (Host host = Host.boot()) { String out = host.run("get /admin/plugins/archiving/x.action"); }}
 * <p>
 * As a program ({@code mvn -q exec:java}): reads commands from standard input, one a line, and prints each
 * command ({@code > line}) and its answer.
 */
public class Host implements AutoCloseable {

    private static final Logger log = Logger.getLogger(Host.class);

    /** The families of stand-in services, registered in this order. */
    static final String[] FAMILIES = {"content", "users", "ao", "platform", "web"};
    private static final String DESCRIPTOR = "atlassian-plugin.xml";
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .registerModule(new SimpleModule().addSerializer(ConfluenceEntityObject.class, new EntitySerializer()));

    private final ClassLoader classLoader;
    private final PluginDescriptor descriptor;
    private final HostWiring wiring;
    private final ViewRenderer renderer;
    private final Map<String, Object> contextItems = new LinkedHashMap<>();
    private ActionRequests actions;
    private RestRequests rest;
    private HostCommands commands;

    private Host(ClassLoader classLoader, PluginDescriptor descriptor) {
        this.classLoader = classLoader;
        this.descriptor = descriptor;
        this.wiring = new HostWiring(classLoader);
        this.renderer = new ViewRenderer(classLoader);
    }

    /** Boots the host with the plug-in whose descriptor {@code atlassian-plugin.xml} is on the classpath. */
    public static Host boot() throws Exception {
        return boot(host -> { });
    }

    /**
     * Boots the host as {@link #boot()} does, but runs {@code beforeUpgrade} once the host's services are up and
     * before the plug-in's ActiveObjects upgrade, so that data an older plug-in version left (spaces, Bandana
     * values) can be laid down first with the content commands ({@code host.run("space ...")}) and
     * {@link #getBean(Class)}.
     */
    public static Host boot(Consumer<Host> beforeUpgrade) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : Host.class.getClassLoader();
        return boot(loader, beforeUpgrade);
    }

    private static Host boot(ClassLoader loader, Consumer<Host> beforeUpgrade) throws Exception {
        configureLogging();
        PluginDescriptor descriptor;
        try (InputStream in = loader.getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException("No " + DESCRIPTOR + " on the classpath");
            }
            descriptor = PluginDescriptor.read(in);
        }
        Host host = new Host(loader, descriptor);
        try {
            host.start(beforeUpgrade);
        } catch (Exception | Error e) {
            host.close();
            throw e;
        }
        return host;
    }

    private void start(Consumer<Host> beforeUpgrade) throws Exception {
        descriptor.i18nResources.forEach(location -> HostTexts.addResource(location, classLoader));

        wiring.registerObject("hostDatabase", new HostDatabase());
        for (String family : FAMILIES) {
            for (Map.Entry<String, String> bean : readServices("standin/" + family + ".properties").entrySet()) {
                wiring.register(bean.getKey(), classLoader.loadClass(bean.getValue()));
            }
        }
        for (PluginDescriptor.Component component : descriptor.components) {
            wiring.register(component.key(), classLoader.loadClass(component.className()));
            wiring.getContext().getBeanDefinition(component.key()).setLazyInit(true);
        }
        ContainerManager.setContext(wiring.getContext());
        wiring.refresh();
        checkImports();
        commands = new HostCommands(this);
        beforeUpgrade.accept(this);
        upgradeActiveObjects();
        for (PluginDescriptor.Component component : descriptor.components) {
            wiring.getContext().getBean(component.key());
        }
        for (PluginDescriptor.ContextItem item : descriptor.contextItems) {
            contextItems.put(item.contextKey(), wiring.create(classLoader.loadClass(item.className())));
        }
        actions = new ActionRequests(this);
        rest = new RestRequests(this);
        log.info("Plug-in " + descriptor.key + " loaded: " + descriptor.components.size() + " components, "
                + descriptor.actions.size() + " actions, " + rest.size() + " REST methods, " + descriptor.jobs.size()
                + " jobs, " + descriptor.webItems.size() + " web items");
    }

    /**
     * Each component import must name a host service: by its key, else by its interface (then aliased to the
     * key). The imports the host lacks are logged, and the plug-in fails where it uses them.
     */
    private void checkImports() throws ClassNotFoundException {
        List<String> missing = new ArrayList<>();
        for (PluginDescriptor.Component imported : descriptor.imports) {
            if (wiring.getContext().containsBean(imported.key())) {
                continue;
            }
            String[] names = wiring.getContext().getBeanNamesForType(classLoader.loadClass(imported.className()));
            if (names.length == 1) {
                wiring.getContext().registerAlias(names[0], imported.key());
            } else {
                missing.add(imported.key() + " (" + imported.className() + ", " + names.length + " found)");
            }
        }
        if (!missing.isEmpty()) {
            log.warn("The host lacks the services of these component imports: " + missing);
        }
    }

    /**
     * Runs the plug-in's ActiveObjects module: entities migrated, upgrade tasks above the stored version run.
     * Booting runs it; a test may run it again, as a second load of the plug-in over the same stored data does.
     */
    public void upgradeActiveObjects() throws ClassNotFoundException {
        if (descriptor.aoEntities.isEmpty()) {
            return;
        }
        List<Class<?>> entities = new ArrayList<>();
        for (String entity : descriptor.aoEntities) {
            entities.add(classLoader.loadClass(entity));
        }
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (String task : descriptor.aoUpgradeTasks) {
            tasks.add((ActiveObjectsUpgradeTask) wiring.create(classLoader.loadClass(task)));
        }
        wiring.create(ActiveObjectsUpgrader.class).upgrade(entities, tasks);
    }

    /** The services of a family: bean name to class name, in file order (none when the file is absent). */
    private Map<String, String> readServices(String resource) throws IOException {
        Map<String, String> services = new LinkedHashMap<>();
        try (InputStream in = classLoader.getResourceAsStream(resource)) {
            if (in == null) {
                return services;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                int equals = line.indexOf('=');
                if (!line.isEmpty() && !line.startsWith("#") && equals > 0) {
                    services.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        }
        return services;
    }

    /** Runs one command line and returns what it prints. */
    public String run(String commandLine) {
        return commands.run(commandLine);
    }

    /** A host service or plug-in component by type (null when none or several). */
    public <T> T getBean(Class<T> type) {
        return wiring.find(type);
    }

    public PluginDescriptor getDescriptor() {
        return descriptor;
    }

    public HostWiring getWiring() {
        return wiring;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** The velocity context items of the plug-in, by context key. */
    public Map<String, Object> getContextItems() {
        return Collections.unmodifiableMap(contextItems);
    }

    /** The texts object of views ($i18n). */
    public HostTexts.View getTexts() {
        I18NBeanFactory factory = getBean(I18NBeanFactory.class);
        return new HostTexts.View(factory != null ? factory.getI18NBean(Locale.ENGLISH) : null);
    }

    ActionRequests getActions() {
        return actions;
    }

    RestRequests getRest() {
        return rest;
    }

    /** Renders a view template of the plug-in. */
    public String render(String location, Map<String, Object> context) {
        return renderer.render(location, context);
    }

    /** Renders a snippet such as a web-item link. */
    public String evaluate(String text, Map<String, Object> context) {
        return renderer.evaluate(text, context);
    }

    /** The object as indented JSON. */
    public static String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            return "json error: " + e.getMessage();
        }
    }

    /** Host entities in JSON as their identity (id, title or key and name, URL), not their linked graph. */
    private static final class EntitySerializer extends StdSerializer<ConfluenceEntityObject> {
        EntitySerializer() {
            super(ConfluenceEntityObject.class);
        }

        @Override
        public void serialize(ConfluenceEntityObject entity, JsonGenerator out, SerializerProvider provider)
                throws IOException {
            out.writeStartObject();
            out.writeNumberField("id", entity.getId());
            if (entity instanceof ContentEntityObject content) {
                out.writeStringField("title", content.getTitle());
                out.writeStringField("url", content.getUrlPath());
            } else if (entity instanceof Space space) {
                out.writeStringField("key", space.getKey());
                out.writeStringField("name", space.getName());
                out.writeStringField("url", space.getUrlPath());
            }
            out.writeEndObject();
        }
    }

    /** Shuts the host down. */
    @Override
    public void close() {
        AuthenticatedUserThreadLocal.reset();
        ContainerManager.setContext(null);
        wiring.close();
    }

    /** Logs warnings to standard error unless logging is configured already. */
    private static void configureLogging() {
        if (System.getProperty("log4j2.statusLoggerLevel") == null) {
            System.setProperty("log4j2.statusLoggerLevel", "OFF");
        }
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            ConsoleAppender appender = new ConsoleAppender(new PatternLayout("%-5p %c{1} - %m%n"), ConsoleAppender.SYSTEM_ERR);
            root.addAppender(appender);
            root.setLevel(Level.WARN);
        }
    }

    /** Boots the host and runs the commands of standard input. */
    public static void main(String[] args) throws Exception {
        try (Host host = boot()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                String out = host.run(line);
                System.out.print(out.isEmpty() || out.endsWith("\n") ? out : out + "\n");
                System.out.flush();
            }
            host.run("tasks");
        }
    }
}
