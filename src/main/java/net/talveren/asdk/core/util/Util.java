package net.talveren.asdk.core.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.talveren.asdk.core.GLog;

public class Util {

    private static final String TAG = "Util";

    /** SHA-256 of the application's package name. */
    public static byte[] getScrambleDigest(Context context) {
        try {
            // A null context throws NullPointerException; a digest is always 32 bytes.
            return MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            GLog.printStackTrace(TAG, e);
        } catch (UnsupportedEncodingException e) {
            GLog.printStackTrace(TAG, e);
        }
        // Reached only if SHA-256 or UTF-8 is missing, which the Java platform always provides.
        return null;
    }

    /**
     * The consumer key and secret that the Unity editor encrypts are not decoded here: this gives
     * null.
     */
    public static String decryptConsumer(byte[] digest, String encrypted) {
        // Callers always get null, whatever digest and input they pass.
        GLog.w(TAG, "decryptConsumer does not decode the consumer key or secret.");
        return null;
    }
}
