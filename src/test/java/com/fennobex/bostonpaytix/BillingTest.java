/*
 * Tests the Billing screen against the stub server. The name, zip and email are prefilled from
 * shared preferences. Save validates the fields before writing them back, and the card-info button
 * validates them before starting CardInfo with the ticket and billing extras.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.fennobex.bostonpaytix.activities.Billing;
import com.fennobex.bostonpaytix.activities.CardInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppHarness {

    /**
     * The same preferences file and private mode (0) that Billing reads and writes.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.fennobex.bostonpaytix", 0);

    private Billing start() {
        // commit() writes synchronously, so the values are present before the activity reads them
        // while it is created.
        prefs.edit().putString("first_name", "Ann").putString("last_name", "Lee")
                .putString("zip", "02115").putString("email", "ann@mail.com").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Billing.class)
                .putExtra("ticket_number", "123456789").putExtra("client_code", "10")
                .putExtra("city", "Boston, MA").putExtra("amount", "40.00")
                .putExtra("convenience", "0.00").putExtra("total", "40.00").putExtra("minFee", "0.00");
        // setup() drives the activity through create, start and resume, so the views are filled
        // before the test reads them.
        return Robolectric.buildActivity(Billing.class, intent).setup().get();
    }

    private static void type(Billing a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void savesPrefilledDetailsOnceValid() {
        Billing a = start();
        assertEquals("Lee", ((TextView) a.findViewById(R.id.textViewLastName)).getText().toString());
        assertEquals("ann@mail.com", ((TextView) a.findViewById(R.id.editTextEmail)).getText().toString());
        // A first name of only a space counts as blank.
        type(a, R.id.textViewFirstName, " ");
        type(a, R.id.textViewLastName, "Ray");
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("First name cannot be blank", ShadowToast.getTextOfLatestToast());
        // The failed save must write nothing: last_name keeps its prefilled "Lee" even though
        // "Ray" was typed.
        assertEquals("Lee", prefs.getString("last_name", null));

        type(a, R.id.textViewFirstName, "Bo");
        type(a, R.id.textViewZip, "02139");
        // Shows that a plus sign in the local part and a long top-level domain both pass the email
        // check.
        type(a, R.id.editTextEmail, "bo+tix@x.boston");
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Bo Ray 02139 bo+tix@x.boston", prefs.getString("first_name", "") + " "
                + prefs.getString("last_name", "") + " " + prefs.getString("zip", "") + " " + prefs.getString("email", ""));
    }

    @Test
    public void cardInfoForwardsValidDetails() {
        Billing a = start();
        // Four digits fail the zip check, which is made before the email check.
        type(a, R.id.textViewZip, "2115");
        a.findViewById(R.id.buttonCardInfo).performClick();
        assertEquals("Zip is not valid.", ShadowToast.getTextOfLatestToast());
        // An address with no dot after the @ is rejected.
        type(a, R.id.editTextEmail, "ann@mail");
        type(a, R.id.textViewZip, "02115");
        a.findViewById(R.id.buttonCardInfo).performClick();
        assertEquals("Email address entered is not valid", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt may start an activity.
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        type(a, R.id.editTextEmail, "ann@mail.com");
        a.findViewById(R.id.buttonCardInfo).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CardInfo.class.getName(), next.getComponent().getClassName());
        Bundle b = next.getExtras();
        // The ticket, fee and total extras pass through unchanged, and the name and zip come from
        // the screen's fields.
        assertEquals("123456789 10 Boston, MA 40.00 0.00 40.00 0.00 Ann Lee 02115",
                String.join(" ", b.getString("ticket_number"), b.getString("client_code"), b.getString("city"),
                        b.getString("amount"), b.getString("convenience"), b.getString("total"), b.getString("minFee"),
                        b.getString("first_name"), b.getString("last_name"), b.getString("zip")));
    }
}
