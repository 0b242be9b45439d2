/*
 * Sets up the process-wide services at startup: it initialises Sugar ORM and Fontain with the
 * Montserrat family, then creates the Google Analytics instance and a tracker that reports
 * exceptions, activities and the advertising ID. The static fields give the rest of the app access
 * to both.
 */
package com.fennobex.bostonpaytix.application;

import android.content.Context;

import com.orm.SugarApp;
import com.orm.SugarContext;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import com.scopely.fontain.Fontain;

public class PayTixApplication extends SugarApp {

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        Fontain.init(this, "Montserrat");
        analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds, so queued hits are sent in batches every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

}
