package com.quabelor.common.config.exception;

import org.springframework.context.support.DefaultMessageSourceResolvable;

/**
 * Simple class utilized by Spring to resolve message keys (for internationalization support). The ability to resolve
 * messages are primarily done through classes that use utilities that can access a resource bundle, e.g., the
 * org.springframework.web.servlet.support.RequestContext class. For purposes of internationalization, a MessageSource
 * can be used to instantiate a concrete implementer of this class that is used instead of constructing
 * org.springframework.context.support.DefaultMessageSourceResolvable objects.
 */
public class ResolvableMessage extends DefaultMessageSourceResolvable {
    private static final long serialVersionUID = 2060561584230492431L;

    /**
     * Constructs a new <code>ResolvableMessage</code> instance.
     *
     * @param code the code to lookup, e.g. 'validation.mismatchedfields'.
     * @param arguments an array of arguments to be used as argument in the message.
     * @param defaultMessage the String to be rendered as default message should the code not be resolvable.
     */
    protected ResolvableMessage(final String code, final Object[] arguments, final String defaultMessage) {
        // Wraps a single code in the array the superclass expects. A null code becomes a null
        // array, not an array holding null, so getCode stays null and the resolver returns
        // defaultMessage.
        super(code == null ? null : new String[] { code }, arguments, defaultMessage);
    }
}
