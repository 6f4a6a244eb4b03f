package com.atlassian.confluence.content.ui;

/** Stand-in of the host: the UI support of content (the plug-in only hands it over; it offers nothing more). */
public class DefaultContentUiSupport<T> implements ContentUiSupport<T> {
}
