package com.quabelor.common.config.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * Utility class to resolve an internationalized message for an exception.
 */
public abstract class ExceptionMessageResolver {
    private static MessageSource messageSource;


    /**
     * Get the (localized) exception message; or optionally the message if no messageSource is available (including
     * within main Application, for example, where the web context is not loaded)
     *
     * @param resolvableMessage the message to resolve
     * @return The message
     */
    public static String getExceptionMessage(final ResolvableMessage resolvableMessage) {
        // Falls back to the default message when no MessageSource is set or the message has no
        // code, so an exception always yields some text.
        return ((messageSource != null) && (resolvableMessage.getCode() != null)) ? messageSource.getMessage(
            resolvableMessage, Locale.getDefault())
            : resolvableMessage.getDefaultMessage();
    }
}
