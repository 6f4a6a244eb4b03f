package com.atlassian.confluence.core;

/** Stand-in of the host: an action whose result can be a JSON bean (the host prints getBean() as JSON). */
public interface Beanable {

    /** The object the host serialises as the JSON answer of the action. */
    Object getBean();
}
