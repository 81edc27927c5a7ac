/*
 * Holds a copy of a Builder's values: build copies the builder, and newBuilder copies the
 * request's values into a fresh builder. Later changes to either builder therefore leave a built
 * request as it was. Call relies on this when it derives requests through newBuilder, e.g. to add
 * a Range header or swap in a backup url, without touching the caller's request. Headers keep
 * insertion order, and tags are keyed by class.
 */
package com.yy.grace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What to fetch and how. Timeouts are in milliseconds; 0 keeps the network's own.
 */
public class Request<T> {
    private final Builder<T> values;

    private Request(Builder<T> builder) {
        // Copying here means later calls on the builder that built this request do not reach it.
        values = new Builder<>(builder);
    }

    public String url() {
        return values.url;
    }

    /** Where a download is stored, or null for a request whose body is text. */
    public String filePath() {
        return values.filePath;
    }

    public int connectTimeout() {
        return values.connectTimeout;
    }

    public int readTimeout() {
        return values.readTimeout;
    }

    public int writeTimeout() {
        return values.writeTimeout;
    }

    public int maxRequestsPerHost() {
        return values.maxRequestsPerHost;
    }

    public NetworkConverter.Network network() {
        return values.network;
    }

    public Group group() {
        return values.group;
    }

    public Map<String, String> headers() {
        return values.headers;
    }

    public RequestTags tags() {
        return values.tags;
    }

    /**
     * Starts from a copy of these values, so edits made through the new builder stay out of this
     * request.
     */
    public Builder<T> newBuilder() {
        return new Builder<>(values);
    }

    /** The business scene a request belongs to. */
    public interface Group {
        int group();
    }

    public static class Builder<T> {
        private String url;
        private String filePath;
        private int connectTimeout;
        private int readTimeout;
        private int writeTimeout;
        private int maxRequestsPerHost;
        private NetworkConverter.Network network;
        private Group group;
        /**
         * Insertion order is kept, so headers are copied out in the order they were first set;
         * setting a name again replaces its value in place.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final RequestTags tags = new RequestTags();

        public Builder() {
        }

        private Builder(Builder<T> other) {
            url = other.url;
            filePath = other.filePath;
            connectTimeout = other.connectTimeout;
            readTimeout = other.readTimeout;
            writeTimeout = other.writeTimeout;
            maxRequestsPerHost = other.maxRequestsPerHost;
            network = other.network;
            group = other.group;
            headers.putAll(other.headers);
            // The tag map is copied entry by entry, but the tag objects themselves are shared
            // between the copies.
            tags.tags.putAll(other.tags.tags);
        }

        public Builder<T> url(String url) {
            this.url = url;
            return this;
        }

        public Builder<T> filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder<T> connectTimeout(int millis) {
            connectTimeout = millis;
            return this;
        }

        public Builder<T> readTimeout(int millis) {
            readTimeout = millis;
            return this;
        }

        public Builder<T> writeTimeout(int millis) {
            writeTimeout = millis;
            return this;
        }

        public Builder<T> maxRequestsPerHost(int maxRequestsPerHost) {
            this.maxRequestsPerHost = maxRequestsPerHost;
            return this;
        }

        public Builder<T> network(NetworkConverter.Network network) {
            this.network = network;
            return this;
        }

        public Builder<T> group(Group group) {
            this.group = group;
            return this;
        }

        public Builder<T> header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * A second tag of the same class replaces the first; RequestTags.tag reads it back by that
         * class.
         */
        public <S> Builder<T> tag(Class<S> type, S tag) {
            tags.tags.put(type, tag);
            return this;
        }

        public Request<T> build() {
            return new Request<>(this);
        }
    }
}
