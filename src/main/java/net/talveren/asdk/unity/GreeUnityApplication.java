package net.talveren.asdk.unity;

import android.app.Application;
import android.content.Context;

/**
 * The application of the Unity game: keeps its context and starts the platform.
 */
public class GreeUnityApplication extends Application {

    private static Context sContext;

    public static Context getStaticContext() {
        // Null until onCreate runs.
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initialize, so code run by initialize can use getStaticContext.
        sContext = this;
        GreePlatformPlugin.getInstance().initialize(this);
    }
}
