package com.galbevel.confluence.plugin.archiving.service.exception;

/**
 * Exception thrown when a task needs a thread to stop but not as a failure
 */
public class GracefulStopException extends RuntimeException {

	/**
	 * This is fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -5327307607939173995L;
}
