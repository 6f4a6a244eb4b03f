package com.atlassian.confluence.standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Stand-in of the host: the HTTP request of one command ({@code get}/{@code post}): method, path, parameters,
 * headers and attributes. Methods a browser request would need beyond these throw UnsupportedOperationException.
 */
public class HostRequest extends HttpServletRequestWrapper {

    /** The host's context path; the base URL of the global settings ends with it. */
    public static final String CONTEXT_PATH = "/confluence";

    private final String method;
    private final String path;
    private final Map<String, String[]> parameters;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> attributes = new HashMap<>();

    public HostRequest(String method, String path, Map<String, List<String>> parameters) {
        super((HttpServletRequest) Proxy.newProxyInstance(HostRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
                    throw new UnsupportedOperationException("HttpServletRequest." + m.getName());
                }));
        this.method = method;
        this.path = path;
        this.parameters = new LinkedHashMap<>();
        parameters.forEach((name, values) -> this.parameters.put(name, values.toArray(new String[0])));
        headers.put("Host", "localhost:8090");
    }

    /** Sets a header, e.g. {@code referer}. */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    /**
     * Each header name keeps only one value here, so this enumeration holds at most one element. A
     * servlet container returns every value of a header that was sent more than once.
     */
    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = headers.get(name);
        return Collections.enumeration(value == null ? Collections.<String>emptyList() : List.of(value));
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headers.keySet());
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public String getContextPath() {
        return CONTEXT_PATH;
    }

    @Override
    public String getServletPath() {
        return path;
    }

    @Override
    public String getRequestURI() {
        return CONTEXT_PATH + path;
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(getScheme() + "://" + getServerName() + ":" + getServerPort() + getRequestURI());
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    /**
     * Builds the query from all parameters, including those of a post, and does no URL encoding. A
     * servlet container returns the raw query of the request URL, without the body's parameters.
     */
    @Override
    public String getQueryString() {
        StringBuilder query = new StringBuilder();
        parameters.forEach((name, values) -> {
            for (String value : values) {
                query.append(query.length() == 0 ? "" : "&").append(name).append('=').append(value);
            }
        });
        return query.length() == 0 ? null : query.toString();
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public String getServerName() {
        return "localhost";
    }

    @Override
    public int getServerPort() {
        return 8090;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public String getRemoteUser() {
        return AuthenticatedUserThreadLocal.get() != null ? AuthenticatedUserThreadLocal.get().getName() : null;
    }

    /**
     * Always English. A servlet container takes the locale from the Accept-Language header.
     */
    @Override
    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public String getCharacterEncoding() {
        return "UTF-8";
    }
}
