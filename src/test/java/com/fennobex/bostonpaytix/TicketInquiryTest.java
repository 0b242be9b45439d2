/*
 * Covers the inquiry screen's outcomes against the harness ticket server. These are a payable
 * ticket's details and fee, the paid and not-found dialogs, an unreachable server, rotation during
 * the search, and queuing an unknown ticket with its daily reminder. open() starts TicketInquiry
 * with the extras the main screen sends and runs the search to completion. press() clicks a button
 * on the showing dialog with the given title, then runs whatever that starts. started() consumes
 * the next started activity, so each call checks the following launch.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.*;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennobex.bostonpaytix.activities.*;
import com.fennobex.bostonpaytix.receivers.PayTixAlarmReceiver;
import com.orm.query.Select;

import java.util.List;

import models.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

public class TicketInquiryTest extends AppHarness {

    private TicketInquiry open(String number, String code) {
        TicketInquiry a = Robolectric.buildActivity(TicketInquiry.class, new Intent().putExtra("ticket_number", number)
                .putExtra("city_name", "Boston, MA").putExtra("client_code", code)).setup().get();
        runTasks();
        return a;
    }

    /**
     * Joins the views' texts, each followed by '|', so several fields are checked in one
     * assertion; every id must be a TextView.
     */
    private static String texts(TicketInquiry a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) a.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    private void press(String title, int button) {
        ((AlertDialog) showingDialog(title)).getButton(button).performClick();
        runTasks();
    }

    private static String started(TicketInquiry a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void payableTicketShowsDetailsAndServiceFeeNotice() {
        // Code 21 is chosen because client codes containing "21" show the service fee notice.
        TicketInquiry a = open("5551234567", "21");
        assertEquals("5551234567|MA 4DEF56|07/20/2026|S07 Resident permit only|60.00|", texts(a, R.id.textViewTicketNumber,
                R.id.textViewStatePlate, R.id.textViewIssueDate, R.id.textViewViolation, R.id.textViewTotalDue));
        assertTrue(texts(a, R.id.cambridgeText).startsWith("A 2.5% service fee with a minimum fee of $1.00 will be applied"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonPayLater).getVisibility());
        a.findViewById(R.id.buttonPayNow).performClick();
        // peek leaves the intent queued, so started(a) below still sees the Billing launch.
        Intent b = shadowOf(a).peekNextStartedActivity();
        // The fee is 2.5% of 60.00, which is 1.50 and above the 1.00 minimum, giving a total of
        // 60.00 + 1.50 = 61.50.
        assertEquals("60.00 1.50 61.50 1.00", b.getStringExtra("amount") + " " + b.getStringExtra("convenience")
                + " " + b.getStringExtra("total") + " " + b.getStringExtra("minFee"));
        assertEquals(".activities.Billing", started(a));
    }

    @Test
    public void paidUnknownAndUnreachableTickets() {
        // The server reports this number as paid, and the dialog's positive button returns to the
        // main screen.
        TicketInquiry a = open("987654321", "10");
        press("Ticket Paid", DialogInterface.BUTTON_POSITIVE);
        assertEquals(".activities.MainActivity", started(a));
        // The server does not know this number, and the negative button only closes the inquiry.
        a = open("111222333", "10");
        press("Ticket Not Found", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // Once the server is stopped, the failed request shows the same not-found dialog and the
        // pay button stays hidden.
        server.stop();
        a = open("123456789", "10");
        assertNotNull(showingDialog("Ticket Not Found"));
        assertEquals(View.GONE, a.findViewById(R.id.buttonPayNow).getVisibility());
    }

    @Test
    public void rotationDropsTheRunningSearchAndItsDialog() {
        rotateDuringSearch(TicketInquiry.class, "987654321", "Ticket Paid");
    }

    @Test
    public void addQueuesUnknownTicketWithDailyReminder() {
        TicketInquiry a = open("111222333", "10");
        press("Ticket Not Found", DialogInterface.BUTTON_POSITIVE);
        // The not-found dialog's positive button queues the ticket as a single row marked "Not
        // Available".
        QueuedTicket q = Select.from(QueuedTicket.class).list().get(0);
        assertEquals("111222333 Boston, MA 10 Not Available", q.ticketNumber + " " + q.cityName + " " + q.clientCode + " " + q.status);
        List<NotificationEntity> n = Select.from(NotificationEntity.class).list();
        // The reminder points back at the queued row through ticketId, and exactly one reminder is
        // saved.
        assertEquals(q.queueId + " 111222333 10 1", n.get(0).ticketId + " " + n.get(0).ticketNumber + " " + n.get(0).clientCode + " " + n.size());
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The alarm fires 10 hours after the stored alarmTime (10 * 3,600,000 ms = 36,000,000 ms)
        // and repeats every day.
        assertEquals(n.get(0).alarmTime + 10 * 3600_000L, alarms.get(0).getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        ShadowPendingIntent pending = shadowOf(alarms.get(0).operation);
        // The int cast keeps the low 32 bits; for example, an alarmTime of 4294967297 would give
        // request code 1.
        assertEquals((int) n.get(0).alarmTime, pending.getRequestCode());
        Intent fired = pending.getSavedIntent();
        assertEquals(PayTixAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        String extras = "";
        // Collects the broadcast's reminder id, ticket number, client code and queue id in that
        // order, each followed by a space.
        for (String k : new String[] {"notification_id", "ticket_number", "client_code", "ticket_id"}) extras += fired.getStringExtra(k) + " ";
        assertEquals(n.get(0).notificationId + " 111222333 10 " + q.queueId + " ", extras);
        assertEquals("Ticket successfully added to your queue.", ShadowToast.getTextOfLatestToast());
        assertEquals(".activities.MainActivity", started(a));
    }
}
