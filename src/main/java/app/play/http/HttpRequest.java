/*
 * Describes one HTTP call as URL, method, headers and optional JSON body. It is assembled through
 * Builder and sent by HttpTask.
 */
package app.play.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest
{
    public final String url;

    public final String method;

    public final Map<String, String> headers;

    public final JsonBody body;

    public HttpRequest(Builder builder)
    {
        this.url = builder.url;
        this.method = builder.method;
        // The request keeps the builder's own header map, so headers added to the builder after
        // build also show up in the request.
        this.headers = builder.headers;
        this.body = builder.body;
    }

    @Override
    public String toString()
    {
        return "HttpRequest{" +
            "url='" + url + '\'' +
            ", method='" + method + '\'' +
            ", headers=" + headers +
            ", body=" + body +
            '}';
    }

    public static class Builder
    {
        public String url;

        public String method;

        public Map<String, String> headers;

        public JsonBody body;

        /**
         * Starts as GET with an empty, mutable header map; url has no default, and build rejects a
         * null one.
         */
        public Builder() {
            this.method = "GET";
            this.headers = new HashMap<>();
        }

        public Builder(HttpRequest httpRequest) {
            this.url = httpRequest.url;
            this.method = httpRequest.method;
            this.body = httpRequest.body;
            // Copies the headers into a new map, so edits through this builder leave the source
            // request unchanged; url, method and body are shared.
            this.headers = new HashMap<>(httpRequest.headers);
        }

        public HttpRequest build() {
            if (url == null) throw new IllegalStateException("url == null");
            return new HttpRequest(this);
        }

    }
}
