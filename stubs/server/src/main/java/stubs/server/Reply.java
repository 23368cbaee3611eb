package stubs.server;

import java.nio.charset.StandardCharsets;

/** An answer: HTTP code, content type and body bytes. */
final class Reply {
    static final String JSON_TYPE = "application/json; charset=utf-8";

    final int code;
    final String contentType;
    final byte[] body;

    private Reply(int code, String contentType, byte[] body) {
        this.code = code;
        this.contentType = contentType;
        this.body = body;
    }

    /** HTTP 200 with the value as JSON. */
    static Reply json(Object value) {
        return json(200, value);
    }

    static Reply json(int code, Object value) {
        return new Reply(code, JSON_TYPE, Json.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A failure the way the app reads it: HTTP 200 with {status, message} (the app ignores the
     * HTTP code except 401, which it answers by logging in again).
     */
    static Reply error(int status, String message) {
        return json(Json.obj("status", status, "message", message));
    }

    /** Plain text, e.g. the uploader's "" and "OK". */
    static Reply text(String text) {
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }
}
