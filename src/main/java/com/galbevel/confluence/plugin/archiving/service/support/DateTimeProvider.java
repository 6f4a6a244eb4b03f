/*
 * Exposes the current system time, in milliseconds since the Unix epoch, through one static
 * method.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

public class DateTimeProvider {

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

}
