package net.talveren.asdk.core.request;

/**
 * Holds the client that every request shares; null until the platform is initialized.
 */
public class GreeHttpClientFactory {

    /**
     * Volatile, so a client set on one thread is seen by the request threads.
     */
    private static volatile GreeBaseClient sClient;

    public static GreeBaseClient getClient() {
        return sClient;
    }

    public static void setClient(GreeBaseClient client) {
        sClient = client;
    }
}
