package com.atlassian.confluence.standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stand-in of the host: the HTTP response of one command. Keeps the status, redirect target, content type,
 * headers and the text written, which the command runner prints.
 */
public class HostResponse extends HttpServletResponseWrapper {

    private int status = SC_OK;
    private String redirect;
    private String contentType;
    private String characterEncoding = "UTF-8";
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final StringWriter body = new StringWriter();
    private final PrintWriter writer = new PrintWriter(body);

    public HostResponse() {
        super((HttpServletResponse) Proxy.newProxyInstance(HostResponse.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> {
                    throw new UnsupportedOperationException("HttpServletResponse." + m.getName());
                }));
    }

    /** The redirect target, or null. */
    public String getRedirect() {
        return redirect;
    }

    /** What was written to the response. */
    public String getBody() {
        writer.flush();
        return body.toString();
    }

    @Override
    public void sendRedirect(String location) {
        this.redirect = location;
        this.status = SC_FOUND;
    }

    /**
     * A servlet container commits the response on sendError and isCommitted then reports true.
     * Here only the status changes.
     */
    @Override
    public void sendError(int sc) {
        this.status = sc;
    }

    @Override
    public void sendError(int sc, String msg) {
        this.status = sc;
        writer.print(msg);
    }

    @Override
    public void setStatus(int sc) {
        this.status = sc;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setContentType(String type) {
        this.contentType = type;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setCharacterEncoding(String charset) {
        this.characterEncoding = charset;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        headers.merge(name, value, (a, b) -> a + ", " + b);
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    /**
     * True only after a redirect. A container also commits once the body is flushed or an error is
     * sent.
     */
    @Override
    public boolean isCommitted() {
        return redirect != null;
    }

    @Override
    public String encodeURL(String url) {
        return url;
    }

    @Override
    public String encodeRedirectURL(String url) {
        return url;
    }
}
