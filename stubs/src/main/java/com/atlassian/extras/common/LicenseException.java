package com.atlassian.extras.common;

/** Stand-in of the host: an unchecked failure while reading a licence. */
public class LicenseException extends RuntimeException {
}
