/*
 * Builds a query string from a map, in the map's own iteration order.
 */
package net.talveren.asdk.core.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RequestUtil {

    /** Joins the parameters as name=value pairs, URL-encoded in UTF-8. */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A separator goes only between pairs, so an empty map gives "".
                if (query.length() > 0) {
                    query.append('&');
                }
                // Form encoding turns spaces into +, and String.valueOf turns a null value into
                // "null": {a="x y", b=null} gives "a=x+y&b=null".
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
