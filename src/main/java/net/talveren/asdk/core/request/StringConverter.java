/*
 * Decodes the whole body as UTF-8 text; an empty body gives "".
 */
package net.talveren.asdk.core.request;

import java.io.UnsupportedEncodingException;

public class StringConverter implements IConverter<String> {
    @Override
    public String convert(byte[] body) throws UnsupportedEncodingException {
        return new String(body, "UTF-8");
    }
}
