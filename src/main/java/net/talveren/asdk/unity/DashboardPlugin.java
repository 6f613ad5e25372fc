/*
 * Opens the dashboard UI from Unity. launch takes a tab id and an optional JSON string, and Gson
 * maps the JSON onto the fields of DashboardParam. The fields that are set go to Dashboard.launch
 * as a sorted map, on the current Unity activity.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;
import net.talveren.vendor.com.google.gson.JsonSyntaxException;

public class DashboardPlugin {
    private static DashboardPlugin plugin = new DashboardPlugin();
    private static final String TAG = "DashboardPlugin";
    
    private DashboardPlugin() {}
    
    public static DashboardPlugin getInstance() {
        return plugin;
    }
        
    /**
     * A null or empty param launches with an empty map. Malformed JSON is logged and the dashboard
     * is not launched. JSON keys must match the snake_case field names: {"user_id":"42"} fills
     * user_id.
     */
    public void launch(int tabId, String param) {
        GLog.v(TAG, "launch");
        try {
            DashboardParam dParam = new DashboardParam();
            if (param != null && param.length() > 0) {
                Gson gson = new Gson();
                dParam = gson.fromJson(param, DashboardParam.class);
                GLog.v(TAG, dParam.toString());
            }
            Dashboard.launch(UnityPlayer.currentActivity, tabId, dParam.getTreeMap());
        }catch (JsonSyntaxException e) {
            GLog.printStackTrace(TAG, e);
        }
    }
    
    /**
     * Gson fills these public fields by name; a field absent from the JSON keeps its null.
     */
    class DashboardParam {
        public String app_id = null;
        public String user_id = null;
        public String leaderboard_id = null;
        public String extra_url = null;
        public String community_id = null;
        public String community_thread_id = null;

        public DashboardParam() {}

        /**
         * Used only for the verbose log line in launch.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("appId = " + app_id + "\uff82\uff65n");
            builder.append("userId = " + user_id + "\uff82\uff65n");
            builder.append("leaderboardId = " + leaderboard_id + "\uff82\uff65n");
            builder.append("extraUrl = " + extra_url + "\uff82\uff65n");
            builder.append("communityId = " + community_id + "\uff82\uff65n");
            builder.append("communityThreadId = " + community_thread_id + "\uff82\uff65n");
            return new String(builder);
        }
        
        /**
         * Null and empty fields are left out, so the dashboard gets only keys that were given:
         * {"app_id":"","user_id":"7"} yields {user_id=7}. Keys come out in sorted order because
         * the map is a TreeMap.
         */
        public TreeMap<String, Object> getTreeMap() {

            TreeMap<String, Object> treeMap = new TreeMap<String, Object>();

            if (app_id != null && app_id.length() > 0) {
                treeMap.put("app_id", app_id);
            }
            if (user_id != null && user_id.length() > 0) {
                treeMap.put("user_id", user_id);
            }
            if (leaderboard_id != null && leaderboard_id.length() > 0) {
                treeMap.put("leaderboard_id", leaderboard_id);
            }
            if (extra_url != null && extra_url.length() > 0) {
                treeMap.put("extra_url", extra_url);
            }
            if (community_id != null && community_id.length() > 0) {
                treeMap.put("community_id", community_id);
            }
            if (community_thread_id != null && community_thread_id.length() > 0) {
                // The one key renamed on the way out: community_thread_id is sent as thread_id.
                treeMap.put("thread_id", community_thread_id);
            }
            
            return treeMap;
        }
 
    }
}
