package net.talveren.asdk.core.request;

public class Constants {

    public enum HTTP_METHOD {
        /**
         * The constant's name is the HTTP method in the OAuth signature base.
         */
        GET, POST, PUT, DELETE
    }

    /** _2LEGGED signs with the consumer alone, _3LEGGED with the access token as well. */
    public enum OAUTH_TYPE {
        _2LEGGED, _3LEGGED
    }
}
