/*
 * Reports through a single boolean whether the plugin may operate, based on the license held by
 * the plugin license manager, and logs the reason each time the answer is false.
 */
package com.galbevel.confluence.plugin.archiving.service.support;

import com.atlassian.confluence.core.ConfluenceSystemProperties;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.apache.log4j.Logger;

/**
 * Helps to identify the plugin's status.
*/
public class ContentLifecycleStatusHelper
{
    private static Logger log = Logger.getLogger(ContentLifecycleStatusHelper.class);

    private PluginLicenseManager licenseManager;

    public ContentLifecycleStatusHelper(PluginLicenseManager pluginLicenseManager)
    {
        this.licenseManager = pluginLicenseManager;
    }

    /**
     * Returns whether a license without errors is installed. Always true in dev mode.
     */
    public boolean isDisposable()
    {
        if (ConfluenceSystemProperties.isDevMode()) {
            return true;
        }

        try {
            // The license is read twice, once to test that it is present and once to get it. A
            // license error of any kind denies use, and the error's name is logged.
            if (licenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = licenseManager.getLicense().get();
                if (pluginLicense.getError().isDefined()) {
                    log.warn(String.format("Error with %s license: %s. %s", getPluginName(), pluginLicense.getError().get().name(), getVisitText()));
                    return false;
                }
                else {
                    return true;
                }
            }
            else {
                log.warn(String.format("No license is installed for %s. %s", getPluginName(), getVisitText()));
                return false;
            }
        }
        catch (LicenseException ex) {
            log.error(String.format("Failed to check license for %s", getPluginName()), ex);
            return false;
        }
    }

    private static String getPluginName()
    {
        return "Better Content Archiving for Confluence";
    }

    /**
     * Appended to both warning messages, so the log says where a license can be obtained; the
     * error path leaves it out.
     */
    private static String getVisitText()
    {
        return "Purchase a supported license at https://www.atlassian.com/purchase/addon/com.galbevel.confluence.plugin.archiving" +
               " or get a free trial license at https://www.vendor.example/products/archiving/buy#try or contact info@vendor.example";
    }
}
