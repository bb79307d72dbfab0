/*
 * Describes a request as plain data; ApiClient.execute turns it into an HttpRequest by prefixing
 * its base URL and adding the sign headers.
 */
package app.net;

import app.play.http.JsonBody;

/**
 * One call of the game API: a path under the API's base URL, its method and its JSON body.
 */
public class ApiRequest {
    public final String path;
    public final String method;
    public final JsonBody body;

    /**
     * Copies the builder's fields once, so later changes to the builder do not reach this request.
     */
    public ApiRequest(Builder builder) {
        this.path = builder.path;
        this.method = builder.method;
        this.body = builder.body;
    }

    public static class Builder {
        public String path;
        /**
         * Defaults to GET, so a builder given only a path makes a body-less GET.
         */
        public String method = "GET";
        public JsonBody body;
    }
}
