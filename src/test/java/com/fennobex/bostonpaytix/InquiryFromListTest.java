/*
 * Drives the ticket inquiry screen opened from the saved list against tickets in three server
 * states: an unpaid Somerville ticket, a paid ticket and one not yet available. The open helper
 * builds the activity with the number, city and client code it reads. It then runs the queued
 * background work, so each test starts from a screen that already shows the lookup result. The
 * paid and not-available cases each end in a dialog rather than payable totals.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennobex.bostonpaytix.activities.*;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InquiryFromListTest extends AppHarness {

    private TicketInquiryFromList open(String number, String code) {
        TicketInquiryFromList a = Robolectric.buildActivity(TicketInquiryFromList.class, new Intent().putExtra("ticket_number", number)
                .putExtra("city_name", "Somerville, MA").putExtra("client_code", code)).setup().get();
        // The plate, total and dialogs are checked only after this call, so the lookup has
        // finished before any assert reads the screen.
        runTasks();
        return a;
    }

    @Test
    public void payNowOpensBillingWithTheAmounts() {
        TicketInquiryFromList a = open("5551234567", "21");
        assertEquals("MA 4DEF56", ((TextView) a.findViewById(R.id.textViewStatePlate)).getText().toString());
        assertEquals("60.00", ((TextView) a.findViewById(R.id.textViewTotalDue)).getText().toString());
        a.findViewById(R.id.buttonPayNow).performClick();
        Intent b = shadowOf(a).getNextStartedActivity();
        assertEquals(Billing.class.getName(), b.getComponent().getClassName());
        // Billing gets the amount, a 1.50 fee and their sum, 60.00 + 1.50 = 61.50. The city goes
        // out under the key city, while it came in as city_name.
        assertEquals("5551234567 21 Somerville, MA 60.00 1.50 61.50", b.getStringExtra("ticket_number") + " "
                + b.getStringExtra("client_code") + " " + b.getStringExtra("city") + " " + b.getStringExtra("amount") + " "
                + b.getStringExtra("convenience") + " " + b.getStringExtra("total"));
    }

    @Test
    public void paidAndNotYetAvailableTicketsShowDialogs() {
        TicketInquiryFromList a = open("987654321", "10");
        ((AlertDialog) showingDialog("Ticket Paid")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        // Confirming the paid dialog sends the user back to the saved ticket list.
        assertEquals(TicketList.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a = open("111222333", "10");
        Dialog d = showingDialog("Ticket Not Available");
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Ticket Number 111222333 is not yet available"));
        // An unavailable ticket has nothing to pay, so the pay button is removed from the layout
        // as well as hidden.
        assertEquals(View.GONE, a.findViewById(R.id.buttonPayNow).getVisibility());
    }

    @Test
    public void rotationDropsTheRunningSearchAndItsDialog() {
        rotateDuringSearch(TicketInquiryFromList.class, "111222333", "Ticket Not Available");
    }
}
