/*
 * Tests the CardInfo screen. Which card-brand icons it shows depends on the city extra. The expiry
 * is picked in a month/year dialog. Validation runs in this order: expiry month, card number
 * present, then card number length. Only then does it start PaymentConfirmation with the card and
 * ticket extras.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fennobex.bostonpaytix.activities.CardInfo;
import com.fennobex.bostonpaytix.activities.PaymentConfirmation;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CardInfoTest extends AppHarness {

    /**
     * Only the extras CardInfo is shown to read here are supplied; the city varies by test.
     */
    private static CardInfo start(String city) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardInfo.class)
                .putExtra("ticket_number", "123456789").putExtra("client_code", "10").putExtra("city", city)
                .putExtra("amount", "40.00").putExtra("first_name", "Ann").putExtra("zip", "02115");
        return Robolectric.buildActivity(CardInfo.class, intent).setup().get();
    }

    private static String shown(CardInfo a, int id) {
        // Returns "y" or "n" so that a pair of icons can be checked with one string comparison.
        return a.findViewById(id).getVisibility() == View.VISIBLE ? "y" : "n";
    }

    @Test
    public void brandIconsFollowTheCity() {
        CardInfo philly = start("Philadelphia, PA"), boston = start("Boston, MA"), somerville = start("Somerville, MA");
        // Philadelphia shows both the Amex and the Discover icon.
        assertEquals("yy", shown(philly, R.id.imageViewAmex) + shown(philly, R.id.imageViewDiscover));
        // Boston shows neither icon.
        assertEquals("nn", shown(boston, R.id.imageViewAmex) + shown(boston, R.id.imageViewDiscover));
        // Somerville shows Discover but not Amex.
        assertEquals("ny", shown(somerville, R.id.imageViewAmex) + shown(somerville, R.id.imageViewDiscover));
    }

    @Test
    public void pickedExpiryAndCardGoOnToConfirmation() {
        CardInfo a = start("Boston, MA");
        ((TextView) a.findViewById(R.id.editTextCC)).setText("123");
        a.findViewById(R.id.buttonProcess).performClick();
        assertEquals("Invalid month", ShadowToast.getTextOfLatestToast());

        // The year after the current one keeps the picked expiry in the future whatever the
        // current month is.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        a.findViewById(R.id.linearLayoutDate).performClick();
        // Idling the main looper lets the click's dialog show before the test fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMonth)).setValue(3);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerYear)).setValue(year);
        dialog.findViewById(R.id.buttonSelectDate).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("03", ((TextView) a.findViewById(R.id.textViewMonth)).getText().toString());
        // The screen shows the full four-digit year, but the "year" extra below carries year %
        // 100.
        assertEquals("" + year, ((TextView) a.findViewById(R.id.textViewYear)).getText().toString());

        a.findViewById(R.id.buttonProcess).performClick();
        // With the expiry set, the next check is for a missing card number.
        assertEquals("Card number not entered", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.editTextCardNumber)).setText("4111111111111111");
        a.findViewById(R.id.buttonProcess).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PaymentConfirmation.class.getName(), next.getComponent().getClassName());
        Bundle b = next.getExtras();
        // The "card" and "security" extras carry the text exactly as typed.
        assertEquals("4111111111111111 123 03 " + year % 100 + " 123456789 10 Ann 02115",
                String.join(" ", b.getString("card"), b.getString("security"), b.getString("month"), b.getString("year"),
                        b.getString("ticket_number"), b.getString("client_code"), b.getString("first_name"), b.getString("zip")));
    }

    @Test
    public void currentMonthIsStillAcceptedButTheCardLengthIsChecked() {
        CardInfo a = start("Boston, MA");
        a.findViewById(R.id.linearLayoutDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog without changing its values picks its defaults, which the test
        // name takes to be the current month and year, and the expiry check accepts them.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSelectDate).performClick();
        ((TextView) a.findViewById(R.id.editTextCardNumber)).setText("41111111111111");
        ((TextView) a.findViewById(R.id.editTextCC)).setText("123");
        a.findViewById(R.id.buttonProcess).performClick();
        // Fourteen digits fail the length check, while the sixteen-digit number in the previous
        // test passes.
        assertEquals("Invalid card number", ShadowToast.getTextOfLatestToast());
    }
}
