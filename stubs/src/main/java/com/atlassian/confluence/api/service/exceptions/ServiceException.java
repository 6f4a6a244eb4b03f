package com.atlassian.confluence.api.service.exceptions;

/** Stand-in of the host: the unchecked failure of a host API service call. */
public class ServiceException extends RuntimeException {
}
