/*
 * Decodes a response body into a Bitmap and turns an undecodable body into an IOException.
 */
package net.talveren.asdk.core.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class BitmapConverter implements IConverter<Bitmap> {
    @Override
    public Bitmap convert(byte[] body) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
        // decodeByteArray returns null instead of throwing when the bytes are not an image.
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        return bitmap;
    }
}
