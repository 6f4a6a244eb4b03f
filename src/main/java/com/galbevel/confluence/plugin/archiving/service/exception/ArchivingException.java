package com.galbevel.confluence.plugin.archiving.service.exception;

/**
 * Base exception for archiving issues. It is checked: methods that raise it declare it.
 */
public class ArchivingException extends Exception {

	private static final long serialVersionUID = -2231954018641730519L;
}
