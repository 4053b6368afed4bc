package com.miritec.android.communication.http;

import org.json.JSONObject;

/**
 * The later versions' http client: what it answers.
 */
public class HttpClient {

    /** Status code and JSON body of one answered request; json is null when the body is no JSON object. */
    public static class Response {
        public final int statusCode;
        public final JSONObject json;

        public Response(int statusCode, JSONObject json) {
            this.statusCode = statusCode;
            this.json = json;
        }
    }
}
