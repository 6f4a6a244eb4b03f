package com.atlassian.upm.api.license.entity;

/** Stand-in of the host: why an installed plug-in licence is not valid. */
public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH,
    EDITION_MISMATCH
}
