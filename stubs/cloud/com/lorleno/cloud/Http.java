// Part of the cloud stand-in (see Cloud): the service's JSON envelopes.
package com.lorleno.cloud;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;

final class Http {
    private Http() {
    }

    static MockResponse data(JSONObject data) throws Exception {
        return json(200, new JSONObject().put("data", data));
    }

    static MockResponse error(int status, String code) {
        try {
            return json(status, new JSONObject().put("error", new JSONObject().put("code", code)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    static JSONObject body(RecordedRequest request) throws Exception {
        String text = request.getBody().readString(StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static String bearer(RecordedRequest request) {
        String value = request.getHeader("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    /** Thrown by a handler to answer with an error code. */
    static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }
}
