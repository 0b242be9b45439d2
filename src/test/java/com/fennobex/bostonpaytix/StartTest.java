package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.fennobex.bostonpaytix.activities.MainActivity;
import com.fennobex.bostonpaytix.application.PayTixApplication;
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
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpagerMain)).getAdapter().getCount());
        // The application object set up records, fonts and analytics.
        assertEquals(0, Select.from(QueuedTicket.class).count());
        assertNotNull(Fontain.getTypeface());
        assertNotNull(PayTixApplication.tracker);
        // This machine has su, so the root check's dialog stands over the tabs.
        assertNotNull(showingDialog("Root Detected"));
    }
}
