/*
 * Builds a list of routes once, at construction, from the descriptor's REST modules, ordered by
 * literal path length. Each request is answered as text: a status line, then the entity serialized
 * by Host.toJson.
 */
package com.atlassian.confluence.standin;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.MethodParameter;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Stand-in of the host's REST container: finds the resource classes of the plug-in's {@code <rest>} packages
 * (javax.ws.rs or jakarta.ws.rs {@code @Path}), routes a request by their {@code @Path} templates and HTTP method
 * annotations, fills {@code @PathParam}, {@code @QueryParam} and {@code @Context} parameters, calls the resource
 * (made and wired by type) and answers its status and entity.
 */
public class RestRequests {

    private static final Set<String> API_PACKAGES = Set.of("javax.ws.rs", "jakarta.ws.rs");
    private static final Set<String> HTTP_METHODS = Set.of("GET", "POST", "PUT", "DELETE", "HEAD");

    /** One resource method: the full path template as a pattern, with the names of its variables. */
    private record Route(String httpMethod, String template, Pattern pattern, List<String> variables,
                         Class<?> resource, Method method) { }

    private final Host host;
    private final List<Route> routes = new ArrayList<>();
    private final SimpleTypeConverter converter = new SimpleTypeConverter();

    public RestRequests(Host host) throws ClassNotFoundException {
        this.host = host;
        for (PluginDescriptor.Rest rest : host.getDescriptor().rests) {
            String base = "/rest" + slash(rest.path()) + slash(rest.version());
            for (String pkg : rest.packages()) {
                for (Class<?> resource : scan(pkg)) {
                    addRoutes(base, resource);
                }
            }
        }
    }

    /** The number of resource methods found. */
    public int size() {
        return routes.size();
    }

    /** Whether the path is under a REST module. */
    public boolean handles(String path) {
        return path.startsWith("/rest/");
    }

    /** Runs the request: the HTTP status line, then the entity as JSON. */
    public String handle(String httpMethod, String path, Map<String, List<String>> parameters,
                         Map<String, String> headers) throws Exception {
        for (Route route : routes) {
            Matcher m = route.pattern().matcher(path);
            if (!m.matches()) {
                continue;
            }
            // On the first route whose path matches, a different HTTP method answers 405 at once,
            // whereas a JAX-RS container looks at every resource method of the matching path and
            // answers 405 only when none accepts the request's method.
            if (!route.httpMethod().equals(httpMethod)) {
                return status(405, null);
            }
            Map<String, String> variables = new LinkedHashMap<>();
            for (int i = 0; i < route.variables().size(); i++) {
                variables.put(route.variables().get(i), m.group(i + 1));
            }
            HostRequest request = new HostRequest(httpMethod, path, parameters);
            headers.forEach(request::setHeader);
            Object resource = host.getWiring().create(route.resource());
            Object[] args = arguments(route.method(), variables, request);
            Object answer;
            try {
                answer = route.method().invoke(resource, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof javax.ws.rs.WebApplicationException w) {
                    answer = w.getResponse();
                } else if (e.getCause() instanceof jakarta.ws.rs.WebApplicationException w) {
                    answer = w.getResponse();
                } else {
                    return "status: 500\n" + e.getCause() + "\n";
                }
            }
            return answer(answer, route.method().getReturnType());
        }
        return status(404, null);
    }

    private String answer(Object answer, Class<?> returnType) throws Exception {
        if (answer instanceof javax.ws.rs.core.Response r) {
            return status(r.getStatus(), r.getEntity());
        }
        if (answer instanceof jakarta.ws.rs.core.Response r) {
            return status(r.getStatus(), r.getEntity());
        }
        // A non-void method that returns null answers 200 with no entity here, whereas a JAX-RS
        // container answers 204 for a null entity.
        return returnType == void.class ? status(204, null) : status(200, answer);
    }

    private static String status(int code, Object entity) {
        String line = "status: " + code + "\n";
        return entity == null ? line : line + Host.toJson(entity) + "\n";
    }

    /** The arguments of the resource method from the path variables, query parameters and context. */
    private Object[] arguments(Method method, Map<String, String> variables, HostRequest request) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            String value = null;
            boolean given = false;
            for (Annotation a : parameters[i].getAnnotations()) {
                switch (jaxRsName(a)) {
                    case "PathParam" -> { value = variables.get(annotationValue(a)); given = true; }
                    case "QueryParam", "FormParam" -> { value = request.getParameter(annotationValue(a)); given = true; }
                    case "DefaultValue" -> { if (value == null) { value = annotationValue(a); } }
                    // Other @Context types, such as UriInfo or HttpHeaders, get null here, whereas
                    // JAX-RS would inject them.
                    case "Context" -> args[i] = type == HttpServletRequest.class ? request
                            : type == HttpServletResponse.class ? new HostResponse() : null;
                    // @HeaderParam, @CookieParam, @MatrixParam and @BeanParam land here and leave
                    // the argument null, and a parameter with no annotation also gets null instead
                    // of the request body that JAX-RS would read into it.
                    default -> { }
                }
            }
            if (given) {
                args[i] = value == null && type.isPrimitive() ? converter.convertIfNecessary("0", type)
                        : converter.convertIfNecessary(value, type, new MethodParameter(method, i));
            }
        }
        return args;
    }

    private void addRoutes(String base, Class<?> resource) {
        String classPath = pathOf(resource);
        for (Method method : resource.getMethods()) {
            String httpMethod = null;
            for (Annotation a : method.getAnnotations()) {
                if (HTTP_METHODS.contains(jaxRsName(a))) {
                    httpMethod = jaxRsName(a);
                }
            }
            if (httpMethod == null) {
                continue;
            }
            String template = base + slash(classPath) + slash(pathOf(method));
            List<String> variables = new ArrayList<>();
            Matcher m = Pattern.compile("\\{\\s*(\\w+)\\s*(?::\\s*([^}]+))?}").matcher(template);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start())));
                regex.append('(').append(m.group(2) != null ? m.group(2).trim() : "[^/]+").append(')');
                variables.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last))).append("/?");
            routes.add(new Route(httpMethod, template, Pattern.compile(regex.toString()), variables, resource, method));
        }
        // literal paths before templated ones, longer templates first
        routes.sort((a, b) -> literalLength(b.template()) - literalLength(a.template()));
    }

    private static int literalLength(String template) {
        return template.replaceAll("\\{[^}]*}", "").length();
    }

    private List<Class<?>> scan(String pkg) throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.setResourceLoader(new org.springframework.core.io.DefaultResourceLoader(host.getClassLoader()));
        scanner.addIncludeFilter(new AnnotationTypeFilter(javax.ws.rs.Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(jakarta.ws.rs.Path.class));
        List<Class<?>> classes = new ArrayList<>();
        for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
            classes.add(host.getClassLoader().loadClass(candidate.getBeanClassName()));
        }
        return classes;
    }

    private static String pathOf(java.lang.reflect.AnnotatedElement element) {
        for (Annotation a : element.getAnnotations()) {
            if (jaxRsName(a).equals("Path")) {
                return annotationValue(a);
            }
        }
        return "";
    }

    /** The simple name of a javax.ws.rs or jakarta.ws.rs annotation, or "" for any other. */
    private static String jaxRsName(Annotation a) {
        String pkg = a.annotationType().getPackageName().replaceFirst("\\.core$", "");
        return API_PACKAGES.contains(pkg) ? a.annotationType().getSimpleName() : "";
    }

    private static String annotationValue(Annotation a) {
        try {
            return String.valueOf(a.annotationType().getMethod("value").invoke(a));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String slash(String part) {
        String trimmed = part == null ? "" : part.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? "" : "/" + trimmed;
    }
}
