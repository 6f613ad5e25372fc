/*
 * Reads server settings from Core's configuration: sandbox mode means developmentMode equals
 * "sandbox".
 */
package net.talveren.asdk.core.util;

import net.talveren.asdk.core.Core;

public class Url {

    public static boolean isSandbox() {
        return "sandbox".equals(Core.get("developmentMode"));
    }

    /** The server of the configuration's serverUrl. */
    public static String getServerUrl() {
        return Core.get("serverUrl");
    }

    public static String getApiEndpoint() {
        // Without a serverUrl setting, this gives "null/api/rest".
        return getServerUrl() + "/api/rest";
    }
}
