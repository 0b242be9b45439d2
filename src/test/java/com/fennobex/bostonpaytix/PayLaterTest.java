/*
 * Checks the pay-later path of the inquiry screen. A looked-up ticket is saved as a queued record
 * and paired with a notification record whose ticket id is the queue id. It also gets one alarm
 * whose intent carries that same id. The payLater helper opens the inquiry, lets the lookup finish
 * and then clicks pay later, so every check reads the database, alarms and toasts after that
 * click. The second test covers the two ways the queue refuses a ticket.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.TextView;

import com.fennobex.bostonpaytix.activities.TicketInquiry;
import com.orm.query.Select;

import java.util.List;

import models.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

public class PayLaterTest extends AppHarness {

    private TicketInquiry payLater(String number, String code) {
        TicketInquiry a = Robolectric.buildActivity(TicketInquiry.class, new Intent().putExtra("ticket_number", number)
                .putExtra("city_name", "Boston, MA").putExtra("client_code", code)).setup().get();
        runTasks();
        a.findViewById(R.id.buttonPayLater).performClick();
        return a;
    }

    /**
     * Reads the alarms recorded by Robolectric's shadow alarm manager for the application; the
     * list stays empty until something is scheduled.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void payLaterQueuesTicketAsAvailableWithReminder() {
        TicketInquiry a = payLater("123456789", "10");
        // For a Boston ticket the Cambridge note is left empty.
        assertEquals("", ((TextView) a.findViewById(R.id.cambridgeText)).getText().toString());
        List<QueuedTicket> q = Select.from(QueuedTicket.class).list();
        assertEquals("123456789 Boston, MA 10 Available 1", q.get(0).ticketNumber + " " + q.get(0).cityName + " "
                + q.get(0).clientCode + " " + q.get(0).status + " " + q.size());
        assertEquals(q.get(0).queueId, Select.from(NotificationEntity.class).first().ticketId);
        assertEquals(1, alarms().size());
        // The alarm's intent carries the queue id, which is how a reminder finds the ticket it
        // belongs to.
        assertEquals(q.get(0).queueId, shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("ticket_id"));
        assertEquals("Ticket successfully added to your queue.", ShadowToast.getTextOfLatestToast());
        assertEquals(".activities.MainActivity", shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void duplicateNumberAndSeventhTicketAreRefused() {
        // Fills the queue with six tickets, the first reusing 123456789. Asking for that number
        // again reports the duplicate, not the limit, so the duplicate check comes first.
        for (int i = 0; i < 6; i++) {
            new QueuedTicket("q" + i, i == 0 ? "123456789" : "77" + i, "Boston, MA", "21", "Not Available").save();
        }
        payLater("123456789", "10");
        assertEquals("Ticket already in the list.", ShadowToast.getTextOfLatestToast());
        TicketInquiry a = payLater("5551234567", "21");
        assertEquals("Cannot have more than six tickets in your queue.", ShadowToast.getTextOfLatestToast());
        assertEquals(6, Select.from(QueuedTicket.class).count());
        assertTrue(alarms().isEmpty());
        // Freeing one slot and clicking again on the same screen succeeds: the count goes from 5
        // back to 6, and the first alarm is set.
        Select.from(QueuedTicket.class).first().delete();
        a.findViewById(R.id.buttonPayLater).performClick();
        assertEquals(6, Select.from(QueuedTicket.class).count());
        assertEquals(1, alarms().size());
    }
}
