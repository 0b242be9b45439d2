/*
 * Tests the reminder alarm receiver and the handling of the boot broadcast. The reminder asks the
 * server about a queued ticket and posts a notification once the ticket exists there, marking it
 * Available. Boot sets an alarm again for each saved notification record. remind sends the same
 * reminder broadcast each time, lets it finish its asynchronous work, then reads the shown
 * notifications. status reads a queued ticket's status by its queue id.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import com.fennobex.bostonpaytix.activities.TicketList;
import com.fennobex.bostonpaytix.receivers.PayTixAlarmReceiver;
import com.orm.SugarRecord;

import java.nio.file.*;
import java.util.List;

import models.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ReceiversTest extends AppHarness {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private List<Notification> remind() {
        Intent alarm = new Intent(app, PayTixAlarmReceiver.class).putExtra("notification_id", "n")
                .putExtra("ticket_number", "111222333").putExtra("client_code", "10").putExtra("ticket_id", "q");
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must have gone async, keeping the broadcast open while the lookup runs;
        // that work only finishes in runTasks.
        assertTrue(shadowOf(shadowOf(app).getRegisteredReceivers().get(0).getBroadcastReceiver()).wentAsync());
        runTasks();
        return shadowOf(notifications).getAllNotifications();
    }

    private static String status(String queueId) {
        // The ticketid column holds the queue id passed in.
        return SugarRecord.find(QueuedTicket.class, "ticketid = ?", queueId).get(0).status;
    }

    @Test
    public void reminderNotifiesOnceTheServerHasTheTicket() throws Exception {
        new QueuedTicket("other", "5551234567", "Somerville, MA", "21", "Not Available").save();
        new QueuedTicket("q", "111222333", "Boston, MA", "10", "Not Available").save();
        // While the ticket is absent from the server data, nothing is shown and the status is left
        // unchanged.
        assertTrue(remind().isEmpty());
        assertEquals("Not Available", status("q"));
        // Appends a line for 111222333 to the data the server answers from, so the next reminder
        // finds it.
        Files.write(data, "ticket|10|111222333|MA 9GHI12|P12 Meter|07/30/2026|25.00|0.00|0.00|0.00|unpaid\n".getBytes(),
                StandardOpenOption.APPEND);
        List<Notification> shown = remind();
        assertEquals(1, shown.size());
        assertEquals("Ticket Available", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(TicketList.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // Only the ticket named by the reminder's ticket_id changes; the other Not Available
        // ticket is left alone.
        assertEquals("Available Not Available", status("q") + " " + status("other"));
        // With no queued ticket left, the reminder still goes async and completes.
        SugarRecord.deleteAll(QueuedTicket.class);
        remind();
        notifications.cancelAll();
        // With notifications cleared and the server stopped, a reminder shows nothing.
        server.stop();
        assertTrue(remind().isEmpty());
    }

    @Test
    public void bootSetsTheRemindersAgain() {
        new NotificationEntity("n1", 1_000_000L, "111222333", "10", "q1").save();
        new NotificationEntity("n2", 2_000_000L, "5551234567", "21", "q2").save();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        String alarms = "";
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(PayTixAlarmReceiver.class.getName(), fired.getComponent().getClassName());
            alarms += alarm.getTriggerAtMs() + " " + alarm.getIntervalMs() + " " + shadowOf(alarm.operation).getRequestCode() + " "
                    + fired.getStringExtra("ticket_number") + " " + fired.getStringExtra("client_code") + " " + fired.getStringExtra("ticket_id") + ",";
        }
        // Each record becomes a one-shot alarm (interval 0) at its stored time, with that time as
        // the request code: 1_000_000 gives trigger 1000000 and code 1000000. The number, client
        // code and queue id go along as extras.
        assertEquals("1000000 0 1000000 111222333 10 q1,2000000 0 2000000 5551234567 21 q2,", alarms);
    }
}
