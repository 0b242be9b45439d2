/*
 * Checks the settings side of the app: the rows on the second page of the main pager, the about
 * screen's pages and saving a contact email. clickOpens clicks a view and returns the class name
 * of the activity that click started, so one line checks each row. The about test opens three rows
 * in turn and closes each dialog before the next. The contact test walks the email field from
 * empty, through invalid, to valid.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fennobex.bostonpaytix.activities.AboutPayTix;
import com.fennobex.bostonpaytix.activities.ContactInfo;
import com.fennobex.bostonpaytix.activities.MainActivity;
import com.fennobex.bostonpaytix.activities.TicketList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppHarness {

    private static String clickOpens(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsRowsOpenSupportMailAndScreens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runTasks();
        ((ViewPager) a.findViewById(R.id.viewpagerMain)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.linearLayoutSupport).performClick();
        // Support does not send mail directly. It wraps a send intent in a chooser, which is
        // unpacked here to check the address and that the body ends with the version.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Version: 1.0"));
        assertEquals(AboutPayTix.class.getName(), clickOpens(a, R.id.linearLayoutAbout));
        assertEquals(ContactInfo.class.getName(), clickOpens(a, R.id.linearLayoutContactInfo));
        assertEquals(TicketList.class.getName(), clickOpens(a, R.id.linearLayoutTicketList));
    }

    @Test
    public void aboutShowsVersionAndClosablePages() {
        AboutPayTix a = Robolectric.buildActivity(AboutPayTix.class).setup().get();
        assertEquals("1.0", ((TextView) a.findViewById(R.id.textViewVersion)).getText().toString());
        // rows and pages match by index: each row opens a dialog whose web view loads the page
        // with the same index.
        int[] rows = {R.id.textViewAboutPayTix, R.id.textViewTerms, R.id.textViewPrivacy};
        String[] pages = {"paytixdescription.jsp", "paytixeulav8.jsp", "paytixprivacypolicyv5.jsp"};
        for (int i = 0; i < 3; i++) {
            a.findViewById(rows[i]).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            WebView web = dialog.findViewById(R.id.webViewAbout);
            assertEquals("https://workflow.example/wkflowWeb/" + pages[i], shadowOf(web).getLastLoadedUrl());
            // Close must dismiss the dialog, so the next pass checks a newly shown one.
            dialog.findViewById(R.id.buttonClose).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void contactInfoSavesOnlyAValidEmail() {
        ContactInfo a = Robolectric.buildActivity(ContactInfo.class).setup().get();
        TextView email = a.findViewById(R.id.editTextEmail);
        // An empty field gets its own message before any format check.
        shadowOf(a).clickMenuItem(R.id.action_save_email);
        assertEquals("Enter an email address to save", ShadowToast.getTextOfLatestToast());
        // A doubled at sign fails validation, and the screen stays open.
        email.setText("ann@@mail.com");
        shadowOf(a).clickMenuItem(R.id.action_save_email);
        assertEquals("Email address entered is not valid", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Surrounding spaces are trimmed before saving, and a plus sign in the local part is
        // accepted.
        email.setText(" ann+tix@mail.boston ");
        shadowOf(a).clickMenuItem(R.id.action_save_email);
        assertEquals("ann+tix@mail.boston", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.fennobex.bostonpaytix", 0).getString("email", ""));
        // A saved email leads to the main screen and finishes this one.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
