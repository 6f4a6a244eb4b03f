package com.atlassian.confluence.xwork;

/** Stand-in of the host: holder of the messages an action shows on its next screen (only carried by actions). */
public interface MessageHolder {
}
