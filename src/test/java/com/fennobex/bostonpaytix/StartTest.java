/*
 * Starts the main screen through the shared harness and checks what the start leaves behind. That
 * covers two tabs, each with an image as its custom view, and a two-page pager. It also covers the
 * records, fonts and analytics set up by the application object, and the root check's dialog.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.ImageView;

import com.fennobex.bostonpaytix.activities.MainActivity;
import com.fennobex.bostonpaytix.application.PayTixApplication;
import com.fennobex.bostonpaytix.custom_view.CustomViewPager;
import com.google.android.material.tabs.TabLayout;
import com.orm.query.Select;
import com.scopely.fontain.Fontain;

import models.QueuedTicket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    @Test
    public void startShowsTwoIconTabsBehindTheRootCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runTasks();

        TabLayout tabs = activity.findViewById(R.id.tabsMain);
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getCustomView() instanceof ImageView);
        assertTrue(tabs.getTabAt(1).getCustomView() instanceof ImageView);
        CustomViewPager pager = activity.findViewById(R.id.viewpagerMain);
        assertEquals(2, pager.getAdapter().getCount());
        // With swiping turned off, the pager refuses a touch down and returns false, so the event
        // is not consumed.
        pager.setSwipeable(false);
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // The application object set up records, fonts and analytics.
        assertEquals(0, Select.from(QueuedTicket.class).count());
        assertNotNull(Fontain.getTypeface());
        assertNotNull(PayTixApplication.tracker);
        // This machine has su, so the root check's dialog stands over the tabs.
        assertNotNull(showingDialog("Root Detected"));
    }
}
