/*
 * Receives a downloaded image as a Bitmap; failures come through FailureListener.
 */
package net.talveren.asdk.api;

import android.graphics.Bitmap;

import net.talveren.asdk.core.request.FailureListener;

public interface IconDownloadListener extends FailureListener {
    void onSuccess(Bitmap image);
}
