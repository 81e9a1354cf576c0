package com.quabelor.common.config.consul;

/**
 * Thrown when a Consul client cannot be set up.
 */
public class ConsulClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConsulClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
