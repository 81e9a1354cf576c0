package com.quabelor.common.config.consul;

import java.io.IOException;

/**
 * Processes an HTTP response into a result; see {@link ConsulClientHelper#executeHttpMethod}.
 */
@FunctionalInterface
public interface HttpSubmitterFunction<I, O> {

    O execute(I input) throws IOException;
}
