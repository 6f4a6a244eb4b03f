package com.atlassian.confluence.standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in of the host: a plug-in descriptor ({@code atlassian-plugin.xml}) read into the modules the host
 * loader acts on: components, imports, ActiveObjects, actions, REST packages, jobs, triggers, web items,
 * velocity context items and i18n resources.
 */
public final class PluginDescriptor {

    /** A {@code <component>} or {@code <component-import>} (class is the interface for an import). */
    public record Component(String key, String className) { }

    /** A result of an action: name, type (velocity, redirect, json...) and location. */
    public record Result(String name, String type, String location) { }

    /** An xwork action mapping. */
    public record ActionMapping(String namespace, String name, String className, String method, List<Result> results) {

        /** The results of that name, in descriptor order. */
        public List<Result> results(String resultName) {
            return results.stream().filter(r -> r.name().equals(resultName)).toList();
        }
    }

    /** A {@code <rest>} module: its path (/archiving), version and resource packages. */
    public record Rest(String path, String version, List<String> packages) { }

    /** A {@code <job>}, with the cron expression of its trigger when one names it. */
    public record Job(String key, String name, String className, String cron) { }

    /** A condition of a web item ({@code invert} negates it). */
    public record Condition(String className, boolean invert, Map<String, String> params) { }

    /** A {@code <web-item>}. */
    public record WebItem(String key, String name, String section, int weight, String labelKey, String link,
                          List<Condition> conditions) { }

    /** A {@code <velocity-context-item>}. */
    public record ContextItem(String contextKey, String className) { }

    public String key;
    public String name;
    public String version;
    public final List<String> i18nResources = new ArrayList<>();
    public final List<Component> components = new ArrayList<>();
    public final List<Component> imports = new ArrayList<>();
    public final List<String> aoEntities = new ArrayList<>();
    public final List<String> aoUpgradeTasks = new ArrayList<>();
    public final List<ActionMapping> actions = new ArrayList<>();
    public final List<Rest> rests = new ArrayList<>();
    public final Map<String, Job> jobs = new LinkedHashMap<>();
    public final List<WebItem> webItems = new ArrayList<>();
    public final List<ContextItem> contextItems = new ArrayList<>();

    /** Reads the descriptor. */
    public static PluginDescriptor read(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        PluginDescriptor d = new PluginDescriptor();
        d.key = root.getAttribute("key");
        d.name = root.getAttribute("name");
        Map<String, String> cronByJob = new LinkedHashMap<>();
        for (Element e : children(root, null)) {
            switch (e.getTagName()) {
                case "plugin-info" -> children(e, "version").forEach(v -> d.version = v.getTextContent().trim());
                case "resource" -> {
                    if ("i18n".equals(e.getAttribute("type"))) {
                        d.i18nResources.add(e.getAttribute("location"));
                    }
                }
                case "component" -> d.components.add(new Component(e.getAttribute("key"), e.getAttribute("class")));
                case "component-import" -> d.imports.add(new Component(e.getAttribute("key"), e.getAttribute("interface")));
                case "ao" -> {
                    children(e, "entity").forEach(x -> d.aoEntities.add(x.getTextContent().trim()));
                    children(e, "upgradeTask").forEach(x -> d.aoUpgradeTasks.add(x.getTextContent().trim()));
                }
                case "xwork" -> children(e, "package").forEach(p -> readPackage(d, p));
                case "rest" -> d.rests.add(new Rest(e.getAttribute("path"), e.getAttribute("version"),
                        children(e, "package").stream().map(x -> x.getTextContent().trim()).toList()));
                case "job" -> d.jobs.put(e.getAttribute("key"),
                        new Job(e.getAttribute("key"), e.getAttribute("name"), e.getAttribute("class"), null));
                case "trigger" -> {
                    String job = children(e, "job").stream().map(x -> x.getAttribute("key")).findFirst().orElse(null);
                    String cron = children(e, "schedule").stream().map(x -> x.getAttribute("cron-expression"))
                            .findFirst().orElse(null);
                    cronByJob.put(job, cron);
                }
                case "web-item" -> d.webItems.add(readWebItem(e));
                case "velocity-context-item" -> d.contextItems.add(
                        new ContextItem(e.getAttribute("context-key"), e.getAttribute("class")));
                // Any other module type is skipped, so modules of those types that the real host
                // would load have no effect here.
                default -> { }
            }
        }
        cronByJob.forEach((job, cron) -> d.jobs.computeIfPresent(job,
                (k, j) -> new Job(j.key(), j.name(), j.className(), cron)));
        return d;
    }

    /** The mapping of an action path such as {@code /admin/plugins/archiving/configure.action}, or null. */
    public ActionMapping findAction(String path) {
        int slash = path.lastIndexOf('/');
        String namespace = path.substring(0, slash);
        String name = path.substring(slash + 1).replaceFirst("\\.action$", "");
        return actions.stream().filter(a -> a.namespace().equals(namespace) && a.name().equals(name))
                .findFirst().orElse(null);
    }

    private static void readPackage(PluginDescriptor d, Element pkg) {
        String namespace = pkg.getAttribute("namespace");
        for (Element a : children(pkg, "action")) {
            List<Result> results = new ArrayList<>();
            for (Element r : children(a, "result")) {
                String name = r.hasAttribute("name") ? r.getAttribute("name") : "success";
                String type = r.hasAttribute("type") ? r.getAttribute("type") : "velocity";
                results.add(new Result(name, type, r.getTextContent().trim()));
            }
            String method = a.hasAttribute("method") ? a.getAttribute("method") : "execute";
            d.actions.add(new ActionMapping(namespace, a.getAttribute("name"), a.getAttribute("class"), method, results));
        }
    }

    private static WebItem readWebItem(Element e) {
        String labelKey = children(e, "label").stream().map(x -> x.getAttribute("key")).findFirst().orElse(null);
        String link = children(e, "link").stream().map(x -> x.getTextContent().trim()).findFirst().orElse(null);
        List<Condition> conditions = new ArrayList<>();
        collectConditions(e, conditions);
        String weight = e.getAttribute("weight");
        return new WebItem(e.getAttribute("key"), e.getAttribute("name"), e.getAttribute("section"),
                weight.isEmpty() ? 0 : Integer.parseInt(weight), labelKey, link, conditions);
    }

    /** All conditions of the item, nested {@code <conditions>} included; all of them must pass. */
    private static void collectConditions(Element parent, List<Condition> into) {
        for (Element c : children(parent, null)) {
            if (c.getTagName().equals("condition")) {
                Map<String, String> params = new LinkedHashMap<>();
                children(c, "param").forEach(p -> params.put(p.getAttribute("name"),
                        p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent().trim()));
                into.add(new Condition(c.getAttribute("class"), "true".equals(c.getAttribute("invert")), params));
            } else if (c.getTagName().equals("conditions")) {
                collectConditions(c, into);
            }
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (tag == null || e.getTagName().equals(tag))) {
                list.add(e);
            }
        }
        return list;
    }
}
