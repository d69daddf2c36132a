package com.zalletia.hisenseshare;

import android.app.Activity;

/** Keeps the app's open screens in Constants.activityList, so that leaving can close them all. */
public class ActivityHelper {

    public static void addActivity(Activity activity) {
        if (!Constants.activityList.contains(activity)) {
            Constants.activityList.add(activity);
        }
    }

    public static void finishAllActivity() {
        for (Activity activity : Constants.activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        Constants.activityList.clear();
    }
}
