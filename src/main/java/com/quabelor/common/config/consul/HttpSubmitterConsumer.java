package com.quabelor.common.config.consul;

import java.io.IOException;

/**
 * Processes an HTTP response with no result; see {@link ConsulClientHelper#executeHttpMethod}.
 */
@FunctionalInterface
public interface HttpSubmitterConsumer<I> {

    void execute(I input) throws IOException;
}
