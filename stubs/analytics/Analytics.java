// Stand-in for the Google Analytics entry point, which no registry here serves. It keeps only the
// members the app calls and sends nothing anywhere.
package analytics;

import android.content.Context;

public class Analytics {

    public static Analytics getInstance(Context context) {
        return new Analytics();
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
