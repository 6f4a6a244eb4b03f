package com.atlassian.confluence.standin;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.datetime.RequestTimeThreadLocal;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.xwork.FlashScope;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.ActionProxy;
import com.opensymphony.xwork.config.entities.ActionConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.core.MethodParameter;
import org.springframework.util.StringUtils;

/**
 * Stand-in of the host: runs an action request as the host's action framework does. It makes the mapped
 * action (wired by type), sets up the action context (xwork and struts) with the servlet request and response,
 * sets the request parameters through the action's setters, resolves the page or space of the request, checks
 * isPermitted(), calls the mapped method and renders the result: the Velocity view, the JSON bean or the
 * redirect.
 */
public class ActionRequests {

    private static final Logger log = Logger.getLogger(ActionRequests.class);
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]+)}");

    private final Host host;
    private final SimpleTypeConverter converter = new SimpleTypeConverter();

    public ActionRequests(Host host) {
        this.host = host;
    }

    /** The mapping of an action path, or null. */
    public PluginDescriptor.ActionMapping find(String path) {
        return host.getDescriptor().findAction(path.replaceFirst("\\?.*$", ""));
    }

    /**
     * Runs the request and returns what the host answers.
     *
     * @param parameters request parameters by name (repeated names give several values)
     * @param headers request headers, e.g. referer
     */
    public String handle(String httpMethod, String path, Map<String, List<String>> parameters,
                         Map<String, String> headers) throws Exception {
        PluginDescriptor.ActionMapping mapping = find(path);
        if (mapping == null) {
            return "404 no action at " + path;
        }
        Class<?> actionClass = host.getClassLoader().loadClass(mapping.className());
        Method method = actionClass.getMethod(mapping.method());
        PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
        if (permitted != null && Arrays.stream(permitted.value()).noneMatch(m -> m.name().equals(httpMethod))) {
            return "405 method " + httpMethod + " not allowed";
        }
        HostRequest request = new HostRequest(httpMethod, path, parameters);
        headers.forEach(request::setHeader);
        HostResponse response = new HostResponse();
        FlashScope.nextRequest();
        RequestTimeThreadLocal.setTime(new Date());
        Object action = host.getWiring().create(actionClass);
        bindContexts(mapping, method, action, request, response);
        try {
            parameters.forEach((name, values) -> setParameter(action, name, values));
            String refused = resolveScope(action);
            if (refused != null) {
                return refused;
            }
            if (action instanceof ConfluenceActionSupport support && !support.isPermitted()) {
                return "permission denied";
            }
            String result = invoke(action, method);
            return answer(mapping, action, result, request, response);
        } finally {
            unbindContexts();
            RequestTimeThreadLocal.clearTime();
        }
    }

    /** Sets up the xwork-1 and struts action contexts of this thread for the request. */
    private void bindContexts(PluginDescriptor.ActionMapping mapping, Method method, Object action,
                              HostRequest request, HostResponse response) {
        ActionConfig config = new MappedActionConfig(mapping, method);
        ActionContext context = new ActionContext(new HashMap<>());
        ActionProxy proxy = answering(ActionProxy.class, Map.of("getConfig", config, "getAction", action,
                "getActionName", mapping.name(), "getNamespace", mapping.namespace()));
        ActionInvocation invocation = answering(ActionInvocation.class, Map.of("getProxy", proxy,
                "getAction", action, "getInvocationContext", context));
        context.setActionInvocation(invocation);
        context.setName(mapping.name());
        context.setParameters(new HashMap<>(request.getParameterMap()));
        context.put(ServletActionContext.HTTP_REQUEST, request);
        context.put(ServletActionContext.HTTP_RESPONSE, response);
        ActionContext.setContext(context);
        com.opensymphony.xwork2.ActionContext.of(new HashMap<>()).withActionName(mapping.name())
                .withServletRequest(request).withServletResponse(response).bind();
    }

    private static void unbindContexts() {
        ActionContext.setContext(new ActionContext(new HashMap<>()));
        com.opensymphony.xwork2.ActionContext.clear();
    }

    /** Resolves the page or space of the request as the host's interceptors do; a refusal text or null. */
    private String resolveScope(Object action) {
        if (action instanceof AbstractPageAction pageAction) {
            Page page = host.getWiring().find(PageManager.class).getPage(pageAction.getPageId());
            if (page == null) {
                return "404 page not found: " + pageAction.getPageId();
            }
            pageAction.setPage(page);
        }
        if (action instanceof SpaceAware spaceAware && spaceAware.getSpace() == null && spaceAware.isSpaceRequired()) {
            return "404 space not found";
        }
        return null;
    }

    private static String invoke(Object action, Method method) throws Exception {
        try {
            return (String) method.invoke(action);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /** The result name, then the view, JSON bean or redirect of each result mapped to it. */
    private String answer(PluginDescriptor.ActionMapping mapping, Object action, String result,
                          HostRequest request, HostResponse response) throws Exception {
        StringBuilder out = new StringBuilder("result: ").append(result).append('\n');
        if (action instanceof ConfluenceActionSupport support && support.hasActionErrors()) {
            out.append("errors: ").append(support.getActionErrors()).append('\n');
        }
        if (response.getRedirect() != null) {
            out.append("redirect: ").append(response.getRedirect()).append('\n');
        }
        for (PluginDescriptor.Result r : mapping.results(String.valueOf(result))) {
            switch (r.type()) {
                case "json" -> out.append(Host.toJson(action instanceof Beanable b ? b.getBean() : null)).append('\n');
                case "redirect", "redirect-action", "redirectAction", "chain" ->
                        out.append("redirect: ").append(expand(r.location(), action)).append('\n');
                default -> out.append(host.render(r.location(), viewContext(action, request, response)));
            }
        }
        if (!response.getBody().isEmpty()) {
            out.append(response.getBody()).append('\n');
        }
        return out.toString();
    }

    /** The Velocity context of a view: the action, the request, the texts and the velocity context items. */
    private Map<String, Object> viewContext(Object action, HostRequest request, HostResponse response) {
        Map<String, Object> context = new HashMap<>(host.getContextItems());
        context.put("action", action);
        context.put("req", request);
        context.put("res", response);
        context.put("i18n", host.getTexts());
        return context;
    }

    /** Fills {@code ${property.path}} from the action's properties. */
    private static String expand(String location, Object action) {
        BeanWrapperImpl wrapper = new BeanWrapperImpl(action);
        Matcher m = EXPRESSION.matcher(location);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object value;
            try {
                value = wrapper.getPropertyValue(m.group(1).trim());
            } catch (RuntimeException e) {
                value = null;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        return m.appendTail(out).toString();
    }

    /** Sets one request parameter through the action's setter of that name (the first whose type fits). */
    void setParameter(Object action, String name, List<String> values) {
        if (name.contains(".")) {
            try {
                new BeanWrapperImpl(action).setPropertyValue(name, values.size() == 1 ? values.get(0) : values.toArray());
            } catch (RuntimeException e) {
                log.warn("Parameter " + name + " not set: " + e.getMessage());
            }
            return;
        }
        String setter = "set" + StringUtils.capitalize(name);
        for (Method m : action.getClass().getMethods()) {
            if (!m.getName().equals(setter) || m.getParameterCount() != 1) {
                continue;
            }
            Class<?> type = m.getParameterTypes()[0];
            Object value;
            if (type.isArray() || Collection.class.isAssignableFrom(type)) {
                value = values.toArray(new String[0]);
            } else {
                // Several values for one String (a checkbox group) arrive joined with ", ", as xwork converts them.
                String single = values.isEmpty() ? null
                        : type == String.class ? String.join(", ", values) : values.get(values.size() - 1);
                if ((single == null || single.isEmpty()) && type != String.class) {
                    if (type.isPrimitive()) {
                        continue;
                    }
                    single = null;
                }
                value = single;
            }
            try {
                m.invoke(action, value == null ? null : converter.convertIfNecessary(value, type, new MethodParameter(m, 0)));
                return;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Setting " + name + " failed", e.getCause());
            } catch (RuntimeException | IllegalAccessException e) {
                log.debug("Setter " + m + " does not take " + values + ": " + e.getMessage());
            }
        }
        log.debug("Parameter " + name + " has no setter on " + action.getClass().getName());
    }

    /** A small implementation of an xwork interface answering the given getters. */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Map<String, Object> answers) {
        Map<String, Object> values = new LinkedHashMap<>(answers);
        return (T) Proxy.newProxyInstance(ActionRequests.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            switch (m.getName()) {
                case "toString": return type.getSimpleName() + values;
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == args[0];
                default:
                    if (values.containsKey(m.getName())) {
                        return values.get(m.getName());
                    }
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
            }
        });
    }

    /** The xwork-1 configuration of a mapped action: its class and the method the mapping names. */
    static final class MappedActionConfig extends ActionConfig {
        MappedActionConfig(PluginDescriptor.ActionMapping mapping, Method method) {
            this.className = mapping.className();
            this.methodName = mapping.method();
            this.method = method;
        }
    }
}
