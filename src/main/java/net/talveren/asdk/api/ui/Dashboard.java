package net.talveren.asdk.api.ui;

import android.app.Activity;

import java.util.TreeMap;

/** The dashboard page, opened on a tab. */
public class Dashboard extends PlatformDialog {

    private Dashboard(Activity activity) {
        super(activity, "dashboard", 1);
    }

    /** Shows it on the UI thread; the tab goes with the parameters as tab_id. */
    public static void launch(final Activity activity, int tabId, TreeMap<String, Object> params) {
        final Dashboard dashboard = new Dashboard(activity);
        TreeMap<String, Object> query = new TreeMap<String, Object>(params);
        query.put("tab_id", tabId);
        dashboard.setParams(query);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dashboard.show();
            }
        });
    }
}
