package com.quabelor.common.config.exception;

/**
 * NotFoundException Exception. Thrown when a resource is not found.
 *
 */
public class NotFoundException extends RESTException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a NotFoundException with the specified detail message.
     *
     * @param defaultMessage
     *            The default message used if the resolved message cannot be resolved.
     */
    public NotFoundException(final String defaultMessage) {
        // Carries no message code, so getMessage always returns defaultMessage exactly as given.
        super(defaultMessage);
    }
}
