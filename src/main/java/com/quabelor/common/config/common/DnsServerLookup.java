/*
 * Resolves a host name to a "host:port" string by querying DNS for SRV records and taking the port
 * from the single record returned. getHostAndPort runs the one-shot lookup inside a retryer sized
 * by stopAfterAttempt. isValid runs it once and reports success as a boolean. Each lookup gets a
 * fresh resolver but shares one record cache held by the instance, so repeated queries for a name
 * may be answered from that cache.
 */
package com.quabelor.common.config.common;

import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.quabelor.common.config.exception.NotFoundException;

import java.lang.invoke.MethodHandles;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.server.ServerErrorException;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

@Component
@ThreadSafe
@Immutable
public class DnsServerLookup {
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Shared by every Lookup built in createSrvLookup, so answers persist across calls for the
     * lifetime of this bean.
     */
    private final Cache cache = new Cache();
    /**
     * Counts total attempts, not extra retries: the default 1 makes getHostAndPort try once with
     * no waiting, while 3 would allow two retries.
     */
    @Getter @Setter
    private int stopAfterAttempt = 1;

    @Autowired
    private MessageSource messageSource;

    /**
     * A missing record surfaces as NotFoundException even though getHostAndPortNoRetry and the
     * retryer wrap it, because the root cause is unwrapped and rethrown as is. Every other
     * failure, including running out of attempts, becomes a ServerErrorException with the
     * localized DNS error message.
     */
    @NotNull
    public String getHostAndPort(@NotNull String hostName) {
        try {
            return newRetryer(hostName).call(() -> getHostAndPortNoRetry(hostName));
        } catch (ExecutionException | RetryException | RuntimeException e) {
            if (ExceptionUtils.getRootCause(e) instanceof NotFoundException){
                throw (NotFoundException) ExceptionUtils.getRootCause(e);
            }
            String message = getDnsErrorMessage();
            log.error(message, e);
            throw new ServerErrorException(message, e);
        }
    }

    /**
     * Runs a single lookup with no retries; any exception, a missing record included, is logged
     * and turned into false.
     */
    public boolean isValid(String hostName) {
        try {
            getHostAndPortNoRetry(hostName);
            return true;
        } catch (Exception e) {
            log.error("Failed to resolve host " + hostName, e);
        }
        return false;
    }

    /**
     * Performs one SRV query and wraps every failure, NotFoundException included, in a
     * RuntimeException naming the host, which the retryer then treats as retryable.
     */
    private String getHostAndPortNoRetry(String hostName) {
        try {
            final Record[] records = createSrvLookup(hostName).run();
            validate(records, hostName);
            return composeHostAndPort(hostName, (SRVRecord) records[0]);
        } catch (final UnknownHostException | TextParseException | RuntimeException ex) {
            throw new RuntimeException(composeUnableToFetchHostnameMessage(hostName, ex), ex);
        }
    }

    /**
     * Requires exactly one record and that it be SRV; a null or empty result becomes
     * NotFoundException so absence stays distinguishable from malformed answers.
     */
    private void validate(final Record[] records, final String hostName){
        if (ArrayUtils.isEmpty(records)) {
            throw new NotFoundException("No srv records were found for host: " + hostName);
        }
        if (records.length != 1) {
            throw new RuntimeException(composeMoreThanOneSrvRecordMessage(hostName, records));
        }
        if (!(records[0] instanceof SRVRecord)) {
            throw new RuntimeException(composeNotSrvRecordMessage(hostName, records[0]));
        }
    }

    /**
     * The no-argument SimpleResolver queries the system's default DNS server, which is why
     * creating it may throw UnknownHostException.
     */
    Lookup createSrvLookup(final String hostName) throws TextParseException, UnknownHostException {
        final Lookup lookup = new Lookup(hostName, Type.SRV);
        final Resolver resolver = new SimpleResolver();
        lookup.setCache(cache);
        lookup.setResolver(resolver);
        return lookup;
    }

    private String composeUnableToFetchHostnameMessage(final String hostName, final Throwable exception) {
        return String.format("Unable to fetch hostname from consul dns server for host: %s with message: %s", hostName, exception.getMessage());
    }

    private String composeMoreThanOneSrvRecordMessage(final String hostName, final Record[] records) {
        return String.format("There must only be one srv record present for host: %s. Found records: %s", hostName, Arrays.stream(records).map(Record::toString).collect(Collectors.joining(",")));
    }

    private String composeNotSrvRecordMessage(final String hostName, final Record record) {
        return String.format("The record must be SRV for host: %s. For record: %s", hostName, record.toString());
    }

    /**
     * Pairs the queried name, not the SRV target, with the record's port: querying "db.example"
     * and getting port 5432 yields "db.example:5432".
     */
    private String composeHostAndPort(final String hostname, final SRVRecord srvRecord) {
        return String.format("%s:%s", hostname, srvRecord.getPort());
    }

    /**
     * Retries on any RuntimeException. Waits grow exponentially up to 30 seconds, with up to 100
     * ms of random jitter added.
     */
    private Retryer<String> newRetryer(String hostName){
        return RetryerBuilder.<String>newBuilder()
                .retryIfExceptionOfType(RuntimeException.class)
                .withRetryListener(getRetryListener(hostName))
                .withWaitStrategy(WaitStrategies.join(WaitStrategies.exponentialWait(100, 30, TimeUnit.SECONDS), WaitStrategies.randomWait(100, TimeUnit.MILLISECONDS)))
                .withStopStrategy(StopStrategies.stopAfterAttempt(stopAfterAttempt))
                .build();
    }

    private RetryListener getRetryListener(String hostName) {
        return new RetryListener() {
            @Override
            public <V> void onRetry(final Attempt<V> attempt) {
                // The first attempt is logged at debug level and later ones are counted as
                // retries, so attempt 3 logs as retry 2.
                if (attempt.getAttemptNumber() == 1) {
                    log.debug("Trying to fetch the database information for hostname: {}", hostName);
                } else {
                    log.warn("Retrying to fetch the database information for attempt: {} for hostname: {}", attempt.getAttemptNumber() - 1, hostName);
                }
            }
        };
    }

    String getDnsErrorMessage(){
        String msg = messageSource.getMessage("validation.dns.discovery.db.error", null, Locale.getDefault());
        try{
            RequestContextHolder.currentRequestAttributes();
        } catch (Exception e){
            //ignore
        }
        return msg;
    }

}
