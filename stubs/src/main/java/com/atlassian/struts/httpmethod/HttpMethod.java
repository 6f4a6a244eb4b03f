package com.atlassian.struts.httpmethod;

/** Stand-in of the host: the HTTP methods an action method may be called with. */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
