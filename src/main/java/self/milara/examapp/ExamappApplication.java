/*
 * Keeps one analytics tracker for the whole app, built from the tracking-id string on the first
 * request and returned unchanged after that.
 */
package self.milara.examapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app-wide analytics tracker, made once on first use.
 */
public class ExamappApplication extends Application {
    private Tracker mTracker;

    /**
     * Synchronized so two threads making the first call at the same time still build only one
     * tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
