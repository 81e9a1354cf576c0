package com.quabelor.common.config.exception;

/**
 * Abstract base exception constructor that allows message resolution for internationalized messages.
 */
public abstract class RESTException extends RuntimeException {


    private static final long serialVersionUID = -4544467450599750034L;

    private final ResolvableMessage resolvableMessage;

    /**
     * Constructs an RESTException with the specified detail message.
     *
     * @param defaultMessage The default message used if the resolved message cannot be resolved.
     */
    protected RESTException(final String defaultMessage) {
        // The null code makes the message unresolvable, so the resolver always falls back to
        // defaultMessage.
        this.resolvableMessage = new ResolvableMessage(null, null, defaultMessage);
    }


    /**
     * @return Returns the (possibly localized) message for an exception.
     */
    @Override
    public String getMessage() {
        // Resolved on every call rather than once, using the JVM default locale, not any request
        // locale.
        return ExceptionMessageResolver.getExceptionMessage(resolvableMessage);
    }
}
