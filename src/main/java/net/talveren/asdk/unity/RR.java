package net.talveren.asdk.unity;

import android.content.Context;

/**
 * Looks resources up by name, so the plug-in does not depend on the host's R class.
 */
public class RR {

    public static int xml(String name) {
        Context context = GreeUnityApplication.getStaticContext();
        // Gives 0 when no xml resource has that name; before the application's onCreate, the null
        // context throws.
        return context.getResources().getIdentifier(name, "xml", context.getPackageName());
    }
}
