package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in of the host: the licence manager of the archiving plug-in. No licence is installed in the
 * stand-in host, so getLicense() answers none(), always; nothing in the stand-in host sets one.
 * <p>
 * The answer is the protected field {@link #license}, which starts as none(). Only test code may put a
 * licence there, by a subclass of its own registered in place of this bean.
 */
public class DefaultPluginLicenseManager implements PluginLicenseManager {

    public static final String PLUGIN_KEY = "com.galbevel.confluence.plugin.archiving";

    /** The installed licence: none() here; changed only by a test's own subclass. */
    protected Option<PluginLicense> license = Option.none();

    @Override
    public Option<PluginLicense> getLicense() {
        return license;
    }
}
