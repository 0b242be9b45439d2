package com.fennobex.bostonpaytix.application;

import android.content.Context;

import f3.b_2;
import f3.c_2;

import j0.d_2;
import j0.j_2;

import j3.a_2;

/**
 * Runs once per process, before any activity or receiver of the app is created.
 */
public class PayTixApplication extends b_2 {

    public static d_2 analytics;
    public static j_2 tracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        c_2.e(this);
        a_2.b(this, "Montserrat");
        analytics = d_2.k(this);
        analytics.p(1800);
        tracker = analytics.n("UA-00000000-0");
        tracker.T(true);
        tracker.R(true);
        tracker.S(true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, not on production devices.
        c_2.f();
    }

}
