/*
 * Renders its view without doing any work. Access rules come entirely from the inherited archiving
 * permission checks.
 */
package com.galbevel.confluence.plugin.archiving.web;

import com.galbevel.confluence.plugin.archiving.web.base.AbstractArchivingAction;

public class ViewStaticPageAction extends AbstractArchivingAction
{
    public String execute()
    {
        return SUCCESS;
    }
}
