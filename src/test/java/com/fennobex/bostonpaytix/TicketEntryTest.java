/*
 * Drives the main screen's city spinner and ticket submit through Robolectric against the
 * harness's ticket server. Each test builds MainActivity and lets runTasks finish the background
 * city load. It then either reads the spinner or fills the ticket field and clicks submit,
 * checking the latest toast, the next started activity and the saved preferred city. Before the
 * screen starts, a test can extend the server's data file, or stop the server so the resource city
 * list and its codes are used.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennobex.bostonpaytix.activities.MainActivity;
import com.fennobex.bostonpaytix.activities.TicketInquiry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class TicketEntryTest extends AppHarness {

    private MainActivity main;
    private Spinner city;

    /**
     * The preferences file holding the "preferred_city" key, which tests seed before start and
     * read after a submit.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.fennobex.bostonpaytix", Context.MODE_PRIVATE);
    }

    private void start() throws Exception {
        // Adds one more active client, code 30 for Lowell, MA, to this test's data copy before the
        // screen asks the server. The spinner then has 17 items instead of the 16 seen in the
        // rotation test, which uses the unmodified file.
        Files.write(data, "client|30|Lowell, MA\n".getBytes(), StandardOpenOption.APPEND);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runTasks();
        city = main.findViewById(R.id.spinnerCity);
    }

    /**
     * Index 0 is the "Select City" prompt. Returns the latest toast text, so a rejected submit can
     * be checked by its message.
     */
    private String submit(int cityIndex, String number) {
        city.setSelection(cityIndex);
        ((TextView) main.findViewById(R.id.editTextTicketNumber)).setText(number);
        main.findViewById(R.id.buttonSubmit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private String[] items() {
        String[] items = new String[city.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = city.getItemAtPosition(i).toString();
        return items;
    }

    @Test
    public void citiesComeFromServerWithSavedCitySelected() throws Exception {
        // Saved before start(), and Lowell exists only in the server list, so the selection must
        // be applied after the server list has loaded.
        prefs().edit().putString("preferred_city", "Lowell, MA").commit();
        start();
        assertEquals(17, city.getCount());
        assertEquals("Select City", city.getItemAtPosition(0));
        // Somerville sits at index 11 in the server order, the same index submitRules uses on the
        // resource list.
        assertEquals("Somerville, MA", city.getItemAtPosition(11));
        assertEquals("Lowell, MA", city.getSelectedItem());
    }

    @Test
    public void rotationWhileCitiesLoadFillsTheNewSpinner() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The loading dialog shown while cities are fetched. Recreating must close it at once, and
        // the task finishing afterwards must fill the new activity's spinner.
        Dialog loading = ShadowDialog.getLatestDialog();
        c.recreate();
        assertFalse(loading.isShowing());
        runTasks();
        assertEquals(16, ((Spinner) c.get().findViewById(R.id.spinnerCity)).getCount());
    }

    @Test
    public void unreachableServerGivesResourceCitiesWithBostonSelected() throws Exception {
        server.stop();
        start();
        // With the server stopped, the spinner holds exactly R.array.cities in order. Boston is
        // chosen because no preferred city was saved.
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.cities)), Arrays.asList(items()));
        assertEquals("Boston, MA", city.getSelectedItem());
    }

    @Test
    public void submitOpensInquiryWithServerCode() throws Exception {
        start();
        // Index 16 is the appended Lowell entry, and the spaces around the number are trimmed
        // before it is passed on.
        submit(16, " 123456789 ");
        Intent inquiry = shadowOf(main).getNextStartedActivity();
        assertEquals(TicketInquiry.class.getName(), inquiry.getComponent().getClassName());
        assertEquals("123456789", inquiry.getStringExtra("ticket_number"));
        assertEquals("Lowell, MA", inquiry.getStringExtra("city_name"));
        // The code can only come from the server list, since CityCodeResolver returns null for
        // Lowell.
        assertEquals("30", inquiry.getStringExtra("client_code"));
        assertEquals("Lowell, MA", prefs().getString("preferred_city", null));
    }

    @Test
    public void submitRules() throws Exception {
        server.stop();
        start();
        // Each failed rule gives a toast and starts nothing: no city, a blank number, six digits
        // and thirteen digits are all refused.
        assertEquals("Select a city", submit(0, "123456789"));
        assertEquals("Ticket number not entered", submit(11, "  "));
        assertEquals("Invalid ticket number.", submit(11, "123456"));
        assertEquals("Invalid ticket number.", submit(11, "1234567890123"));
        // The selected city is stored as preferred even though every submit so far was rejected.
        assertEquals("Somerville, MA", prefs().getString("preferred_city", null));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        submit(11, "1234567");
        // Seven digits pass, and with the server down the code 21 comes from CityCodeResolver's
        // Somerville entry.
        assertEquals("21", shadowOf(main).getNextStartedActivity().getStringExtra("client_code"));
        // Without an active network the submit is refused with the connection toast, and no
        // inquiry starts.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No internet connection available", submit(11, "5551234567"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
