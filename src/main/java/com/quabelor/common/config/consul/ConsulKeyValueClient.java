/*
 * Reads, lists, writes and deletes entries in a key-value HTTP API rooted at "/v1/kv/". Every
 * operation appends the caller's path, query flags and optional token to baseUrl in createFullUrl,
 * then sends the request through ConsulClientHelper. Its processors map status 200 to parsed JSON,
 * 404 to an empty result and any other status to IOException. Values come back Base64-encoded
 * inside JSON objects and are decoded as UTF-8, while writes send raw UTF-8 bytes and a null value
 * means delete. Instances come from the URL constructor or from the builder, which validates its
 * inputs first.
 */
package com.quabelor.common.config.consul;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Client to connect to Consul key value API.
 */
public class ConsulKeyValueClient {

    private static final String RESOURCE_PATH = "/v1/kv/";
    /**
     * Sent as a query parameter on every request when non-empty; null or empty leaves it off.
     */
    private final String token;
    /**
     * Always ends with "/v1/kv/", so caller paths are appended directly and a leading slash in a
     * path would produce a double slash.
     */
    private final String baseUrl;
    private final ConsulClientHelper consulClientHelper;


    /**
     * By this point build has rejected an empty hostname or scheme and a null helper, and buildUrl
     * checks the host again.
     */
    private ConsulKeyValueClient(final ConsulKeyValueClientBuilder builder){
        this.consulClientHelper = builder.consulClientHelper;
        this.token = builder.token;
        this.baseUrl = consulClientHelper.buildUrl(builder.hostname, builder.port, RESOURCE_PATH, builder.scheme);
    }

    /**
     * Keeps the scheme, host and port of url; a null or empty token simply leaves token off every
     * query string.
     */
    public ConsulKeyValueClient(@NotNull String url, String token) {
        consulClientHelper = new ConsulClientHelper();
        try {
            // any path on the given url is replaced by the key value resource path
            URIBuilder uri = new URIBuilder(url).setPath(RESOURCE_PATH);
            baseUrl = uri.build().toString();
            this.token = token;
        } catch (URISyntaxException e) {
            throw new ConsulClientException("Unable to construct a valid url: " + e.getMessage(), e);
        }
    }

    /**
     * This example assumes Consul KV store passed stored with a key of property name and a value in Base64. If not
     * present returns optional.empty().
     *
     * @param key key
     * @return property value or empty
     * @throws IOException io
     */
    public Optional<String> getForKey(String key) throws IOException {
        // A non-recursive get returns entries keyed by their full key, so looking up the same
        // string finds the value; both a 404 and a JSON-null stored value give empty.
        final Map<String, String> result = get(key);
        return Optional.ofNullable(result.get(key));
    }

    /**
     * Always queries with keys and separator=/ because recursive is passed as false; a 404 yields
     * an empty list rather than an error.
     */
    public List<String> keys(String path) throws IOException {

        final String url = createFullUrl(path, false, true);

        return consulClientHelper.executeHttpMethod(response -> {
            final int statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode){
                case 200:
                    return extractStrings(EntityUtils.toString(response.getEntity()));
                case 404:
                    return new ArrayList<>();
                default:
                    throw new IOException("Error (status " + statusCode + ") found when accessing URL " + baseUrl + path);
            }
        }, new HttpGet(url));
    }

    /**
     * Consul normally calls this a "path". Represents a set of key value pairs. Similar to http://host/prefix
     *
     * @param path the path to fetch values from
     * @return map of keys and values
     * @throws IOException io
     */
    public Map<String, String> get(String path) throws IOException {
        return get(path, false);
    }

    /**
     * Consul normally calls this a "path". Represents a set of key value pairs. Similar to http://host/prefix?recurse
     *
     * @param path the path to fetch values for
     * @return map of key and value pairs
     * @throws IOException for TCP/IP and other IO exceptions
     */
    public Map<String, String> getRecursive(String path) throws IOException {
        return get(path, true);
    }

    /**
     * A null value issues DELETE instead of PUT; any status other than 200 raises IOException.
     */
    public void set(String path, String value) throws IOException {
        String url = createFullUrl(path, false, false);

        HttpRequestBase method;
        if (value == null) {
            method = new HttpDelete(url);
        } else {
            HttpPut put = new HttpPut(url);
            ByteArrayEntity entity = new ByteArrayEntity(value.getBytes("UTF-8"));
            put.setEntity(entity);
            method = put;
        }

        consulClientHelper.executeHttpMethod(response -> {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Error (status " + response + ") found when accessing URL " + baseUrl + path);
            }
        }, method);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ConsulKeyValueClient.class).add("baseurl", baseUrl).toString();
    }

    /**
     * Port is not validated and stays 0 if never set; token is optional.
     */
    public static class ConsulKeyValueClientBuilder{

        private String hostname;
        private int port;
        private String scheme;
        private ConsulClientHelper consulClientHelper;
        private String token;

        public static ConsulKeyValueClientBuilder newBuilder(){
            return new ConsulKeyValueClientBuilder();
        }

        public ConsulKeyValueClientBuilder withHostname(@NotNull final String hostname){
            this.hostname = hostname;
            return this;
        }

        public ConsulKeyValueClientBuilder withPort(final int port){
            this.port = port;
            return this;
        }

        public ConsulKeyValueClientBuilder withScheme(@NotNull final String scheme){
            this.scheme = scheme;
            return this;
        }

        public ConsulKeyValueClientBuilder withConsulClientHelper(@NotNull final ConsulClientHelper consulClientHelper){
            this.consulClientHelper = consulClientHelper;
            return this;
        }

        public ConsulKeyValueClientBuilder withToken(String token){
            this.token = token;
            return this;
        }

        public ConsulKeyValueClient build(){
            Preconditions.checkArgument(!StringUtils.isEmpty(hostname), "hostname cannot be empty or null");
            Preconditions.checkArgument(consulClientHelper != null, "consulClientHelper cannot be null");
            Preconditions.checkArgument(!StringUtils.isEmpty(scheme), "scheme cannot be empty or null");
            return new ConsulKeyValueClient(this);
        }
    }

    /**
     * Shared by get and getRecursive, where recursive only changes the query flag and both treat
     * 404 as an empty map.
     */
    private Map<String, String> get( String path, boolean recursive) throws IOException {
        final String url = createFullUrl(path, recursive, false);

        return consulClientHelper.executeHttpMethod(response -> {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                final HttpEntity entity = response.getEntity();
                final String body = EntityUtils.toString(entity);
                return extractValue(body);
            } else if (statusCode == 404) {
                return new HashMap<>();
            } else {
                throw new IOException("Error (status " + response + ") found when accessing URL " + baseUrl + path);
            }

        }, new HttpGet(url));

    }

    private String createFullUrl(String path, boolean recursive, boolean keys) {
        final StringBuilder s = new StringBuilder(baseUrl).append(path);
        if (recursive || keys || !StringUtils.isEmpty(token)) {
            s.append('?');
            if (keys) {
                if(recursive){
                    s.append("keys&");
                }else{
                    s.append("keys&separator=/&");
                }
            }else if (recursive) {
                s.append("recurse&");
            }
            if(!StringUtils.isEmpty(token)){
                s.append("token=").append(token);
            }
        }
        return s.toString();
    }

    // This example assumes Consul KV store passed stored with a key of property name and a value in Base64
    // {"LockIndex":0,"Key":"PropertyName","Flags":0,"Value":"PropertyVallue","CreateIndex":14930798,"ModifyIndex":14930798}
    private Map<String, String> extractValue(String body) {
        final Map<String, String> map = new HashMap<>();
        // The body must be a JSON array of objects; any other top-level shape fails the cast with
        // ClassCastException.
        final JsonArray jsonArray = (JsonArray) new JsonParser().parse(body);
        for (JsonElement element : jsonArray) {
            final JsonObject jsonObject = element.getAsJsonObject();
            final String key = jsonObject.get("Key").getAsString();
            final JsonElement jsonValue = jsonObject.get("Value");
            // Entries whose Value is JSON null are skipped, so their keys never appear in the map.
            if (jsonValue.isJsonNull())
                continue;
            final String base64Value = jsonValue.getAsString();
            try {
                // Decodes Base64 and then UTF-8; if a key appears twice in one response, the later
                // value overwrites the earlier one.
                final String value = new String(Base64.decodeBase64(base64Value.getBytes()), "UTF-8");
                map.put(key,value);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return map;
    }
    private List<String> extractStrings(String body) {
        final List<String> list = new ArrayList<>();
        // Expects a JSON array of strings; an element that is not a primitive makes getAsString
        // throw.
        final JsonArray jsonArray = (JsonArray) new JsonParser().parse(body);
        for (JsonElement element : jsonArray) {
            final String value = element.getAsString();
            list.add(value);
        }
        return list;
    }

}
