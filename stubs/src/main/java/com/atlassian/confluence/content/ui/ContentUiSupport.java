package com.atlassian.confluence.content.ui;

/** Stand-in of the host: UI support of a content type (opaque to the plug-in, only handed over). */
public interface ContentUiSupport<T> {
}
