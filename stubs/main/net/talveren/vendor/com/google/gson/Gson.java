/*
 * Stand-in for the SDK's bundled copy of Gson: hands every call on to com.google.gson.
 */
package net.talveren.vendor.com.google.gson;

public class Gson {

    private final com.google.gson.Gson mGson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return mGson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        try {
            return mGson.fromJson(json, classOfT);
        } catch (com.google.gson.JsonSyntaxException e) {
            throw new JsonSyntaxException(e);
        }
    }
}
