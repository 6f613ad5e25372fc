/*
 * Fetches one page of users from a given URL by a GET through Request.oauthGree, asking for either
 * a short or a full list of profile fields. The JSON reply is decoded with Gson into a private
 * Response holder, and the start index, total count and user array are handed to a
 * GreeUserListener. A performance record is opened before the call and marked and flushed on the
 * success, parse-error and failure paths.
 */
package net.talveren.asdk.core.socialgraph.request;

import java.util.TreeMap;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.vendor.com.google.gson.Gson;

import org.apache.http.HeaderIterator;

public class PeopleRequest {

    private static final String TAG = "PeopleRequest";

    private static final String LIMITED_FIELDS = "id,nickname,displayName,thumbnailUrl,thumbnailUrlSmall,thumbnailUrlLarge,thumbnailUrlXlarge,thumbnailUrlHuge";
    private static final String ALL_FIELDS = "id,nickname,displayName,userGrade,region,subregion,language,timezone,aboutMe,birthday,profileUrl,thumbnailUrl,thumbnailUrlSmall,thumbnailUrlLarge,thumbnailUrlXlarge,thumbnailUrlHuge,gender,age,bloodType,hasApp,userHash,userType,userSpecified";

    private static boolean isDebug = false;
    private static boolean isVerbose = false;

    /**
     * Always asks for the full field list.
     */
    public void getPeople(String url, int startIndex, int count,
            final GreeUser.GreeUserListener listener) {
        getPeople(url, false, startIndex, count, listener);
    }

    /**
     * Sends startIndex and count as decimal strings and picks the field list by isLimited; for
     * example startIndex 1, count 20 and isLimited true send startIndex=1, count=20 and fields set
     * to the eight id, name and thumbnail fields.
     */
    public void getPeople(String url, boolean isLimited, int startIndex, int count,
            final GreeUser.GreeUserListener listener) {

        Request request = new Request();
        // A TreeMap keeps the parameters ordered by name: count, fields, startIndex.
        TreeMap<String, Object> params = new TreeMap<String, Object>();

        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(count));
        if (isLimited) {
            params.put("fields", LIMITED_FIELDS);
        } else {
            params.put("fields", ALL_FIELDS);
        }

        // Both debug flags are private statics set to false, so this logging only runs if they are
        // changed in code.
        if (isDebug) {
            GLog.d(TAG, url);
        }

        // PERFORMANCE_METER
        final IPerformanceManager performMgr = Injector.getInstance(IPerformanceManager.class);
        // Created before the request is sent so that url_load_start and the later end or error
        // mark bracket the whole network round trip.
        final PerformanceData data = performMgr
                .createData(PerformanceIndexMap.PerformanceFlowIndex.OS, 0);
        performMgr.recordData(data, "url_load_start");
        // PERFORMANCE_METER_END

        request.oauthGree(url, "GET", params, null, false,
                new OnResponseCallback<String>() {
                    // Any exception while decoding or reading the reply lands in the catch and is
                    // reported as a failure carrying the original status code, even though the
                    // transport succeeded.
                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headers, String body) {
                        if (isDebug) {
                            GLog.d(TAG, "Http response:" + body);
                        }
                        try {
                            // Gson returns null for an empty body, so an empty reply fails at the
                            // field access below and is reported through the catch.
                            Response response = Injector.getInstance(Gson.class).fromJson(body,
                                    Response.class);

                            if (isVerbose) {
                                GLog.d(TAG, "result:" + response.startIndex + " "
                                        + response.itemsPerPage + " " + response.totalResults);
                            }

                            // PERFORMANCE_METER
                            performMgr.recordData(data, "url_load_end");
                            performMgr.flushData(data);
                            // PERFORMANCE_METER_END

                            if (listener != null) {
                                // Counts arrive as JSON strings and are parsed here, so a missing
                                // or non-numeric startIndex or totalResults throws and becomes a
                                // failure; a reply with startIndex "1" and totalResults "42" gives
                                // onSuccess(1, 42, entry). itemsPerPage is only logged.
                                listener.onSuccess(Integer.parseInt(response.startIndex),
                                        Integer.parseInt(response.totalResults), response.entry);
                            }
                        } catch (Exception e) {

                            // PERFORMANCE_METER
                            performMgr.recordData(data, "url_laod_error");
                            performMgr.flushData(data);
                            // PERFORMANCE_METER_END

                            if (listener != null) {
                                // The failure text is the exception's text, a colon, then the raw
                                // body, so the caller can see what could not be parsed.
                                listener.onFailure(statusCode, headers, e.toString() + ":" + body);
                            }
                        }
                    }

                    // Transport or server failures are passed to the listener unchanged after the
                    // error mark is flushed.
                    @Override
                    public void onFailure(int statusCode, HeaderIterator headers, String body) {
                        // PERFORMANCE_METER
                        performMgr.recordData(data, "url_laod_error");
                        performMgr.flushData(data);
                        // PERFORMANCE_METER_END

                        if (listener != null) {
                            listener.onFailure(statusCode, headers, body);
                        }
                    }
                });
    }

    /**
     * Mirrors the JSON reply; the numeric fields are kept as strings and parsed by the caller.
     */
    private static class Response {
        public String itemsPerPage;
        public String totalResults;
        public String startIndex;
        public GreeUser[] entry;
    }
}
