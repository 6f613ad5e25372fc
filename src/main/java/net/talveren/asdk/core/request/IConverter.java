package net.talveren.asdk.core.request;

import java.io.IOException;

/**
 * Turns the body of a successful response into the value a handler gets.
 */
public interface IConverter<T> {
    /**
     * GreeBaseClient reports an IOException thrown here to the handler's onFailure.
     */
    T convert(byte[] body) throws IOException;
}
