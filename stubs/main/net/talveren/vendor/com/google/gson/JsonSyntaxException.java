/*
 * Stand-in for the bundled Gson's exception for malformed JSON; wraps com.google.gson's.
 */
package net.talveren.vendor.com.google.gson;

/**
 * Gson's JsonSyntaxException extends JsonParseException; this stub's extends RuntimeException
 * directly.
 */
public class JsonSyntaxException extends RuntimeException {

    public JsonSyntaxException(Throwable cause) {
        super(cause);
    }
}
