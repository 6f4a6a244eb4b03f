/*
 * Exposes this module's version as a constant parsed from a version string plus group and artifact
 * ids, readable through the Versioned interface.
 */
package com.fasterxml.jackson.module.jakarta.xmlbind;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    /**
     * Parsed once at class initialization, so every version() call returns this same instance.
     */
    public final static Version VERSION = VersionUtil.parseVersion(
            "2.18.4", "com.fasterxml.jackson.module", "jackson-module-jakarta-xmlbind-annotations");

    @Override
    public Version version() {
        return VERSION;
    }
}
