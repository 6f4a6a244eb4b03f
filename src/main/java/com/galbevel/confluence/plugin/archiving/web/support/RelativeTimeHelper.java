/*
 * Turns a date into relative text by delegating to UserFriendlyDateFormatter's shared instance.
 */
package com.galbevel.confluence.plugin.archiving.web.support;

import java.util.Date;

public class RelativeTimeHelper
{
    public String getRelativeTime(Date date)
    {
        return UserFriendlyDateFormatter.getInstance().formatRelative(date);
    }
}
