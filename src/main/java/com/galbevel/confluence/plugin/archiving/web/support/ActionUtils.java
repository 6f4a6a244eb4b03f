/*
 * Holds the shared year-month-day pattern that quick actions use to format date-picker values.
 */
package com.galbevel.confluence.plugin.archiving.web.support;

public class ActionUtils {
	public static final String DATE_PICKER_DATE_FORMAT_PATTERN = "yyyy-MM-dd";
}
