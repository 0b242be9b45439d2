/*
 * Exercises the payment confirmation screen, from the extras a billing screen passes in, through
 * the pay click, to the outcome dialogs and the records that change. payment builds those extras
 * with a card that expires next year, and start opens the screen. pay types an email and clicks
 * pay; the server call then waits until runTasks. The first test pays a queued ticket whose
 * reminder is set up by hand, and checks that success stores the email, marks the ticket paid and
 * removes both the reminder record and its alarm. Paying the same ticket again then fails. The
 * second test covers rotation and a reply that cannot be read.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennobex.bostonpaytix.activities.MainActivity;
import com.fennobex.bostonpaytix.activities.PaymentConfirmation;
import com.fennobex.bostonpaytix.receivers.PayTixAlarmReceiver;
import com.orm.query.Select;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;

import models.NotificationEntity;
import models.QueuedTicket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends AppHarness {

    private final Application app = RuntimeEnvironment.getApplication();

    private PaymentConfirmation start(String client, String number, String amount, String fee) {
        return Robolectric.buildActivity(PaymentConfirmation.class, payment(client, number, amount, fee)).setup().get();
    }

    private Intent payment(String client, String number, String amount, String fee) {
        return new Intent(app, PaymentConfirmation.class)
                .putExtra("ticket_number", number).putExtra("client_code", client)
                .putExtra("amount", amount).putExtra("convenience", fee)
                .putExtra("card", "4111111111111111").putExtra("security", "123").putExtra("month", "12")
                .putExtra("year", "" + (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100)
                .putExtra("first_name", "Ann").putExtra("last_name", "Lee").putExtra("zip", "02115");
    }

    private static String text(PaymentConfirmation a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pay(PaymentConfirmation a, String email) {
        ((TextView) a.findViewById(R.id.editTextEmail)).setText(email);
        a.findViewById(R.id.buttonPay).performClick();
    }

    @Test
    public void payMarksQueuedTicketPaidAndDropsReminder() {
        new QueuedTicket("q1", "123456789", "Boston, MA", "10", "Available").save();
        long time = 1234567L;
        new NotificationEntity("n1", time, "123456789", "10", "q1").save();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The request code is the trigger time cast to int, the same keying the boot test expects
        // for reminder alarms. Cancelling a matching pending intent therefore clears this alarm.
        alarms.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(app, (int) time,
                new Intent(app, PayTixAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));

        PaymentConfirmation a = start("10", "123456789", "40.00", "0.00");
        // The card shows only its last four digits, 1111. With a 0.00 fee the total equals the
        // amount, 40.00.
        assertEquals("123456789 1111 40.00 40.00 Convenience Fee:", String.join(" ", text(a, R.id.textViewTicketNumber),
                text(a, R.id.textViewCCNumber), text(a, R.id.textViewAmount), text(a, R.id.textViewTotal), text(a, R.id.convenienceText)));
        // A zero fee hides the whole fee row.
        assertEquals(View.GONE, a.findViewById(R.id.linear_convenience).getVisibility());
        // Cancel goes to the main screen without paying; the same activity is then used for the
        // payment below.
        a.findViewById(R.id.buttonCancel).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A blank email is refused with a toast.
        pay(a, "");
        assertEquals("Email address cannot be blank", ShadowToast.getTextOfLatestToast());
        pay(a, "ann+tix@mail.boston");
        runTasks();
        assertNotNull(showingDialog("Payment Successful"));
        // A successful payment stores the email in the app's shared preferences.
        assertEquals("ann+tix@mail.boston", app.getSharedPreferences("com.fennobex.bostonpaytix", 0).getString("email", ""));
        assertEquals("Paid", Select.from(QueuedTicket.class).first().status);
        // Both the reminder record and the alarm set above are gone after the payment.
        assertEquals(0, Select.from(NotificationEntity.class).count());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Paying the now-paid ticket again ends in the failure dialog, whose negative button
        // offers a retry.
        pay(start("10", "123456789", "40.00", "0.00"), "ann@mail.com");
        runTasks();
        AlertDialog failed = (AlertDialog) showingDialog("Payment Failed");
        assertEquals("Retry", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void rotationKeepsTheRunningPaymentAndAnUnreadableReplyHidesPay() throws Exception {
        ActivityController<PaymentConfirmation> c = Robolectric.buildActivity(PaymentConfirmation.class,
                payment("10", "123456789", "40.00", "0.00")).setup();
        PaymentConfirmation a = c.get();
        pay(a, "ann@mail.com");
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotates the screen while the payment is in flight. assertSame shows the activity is kept
        // rather than recreated, and the reply still arrives as the success dialog.
        c.configurationChange(turned);
        runTasks();
        assertSame(a, c.get());
        assertNotNull(showingDialog("Payment Successful"));

        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A local server on a free port answers every path with an empty JSON object. The
        // paytix.server property is set to its address before the next screen opens.
        odd.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("{}".getBytes()); x.close(); });
        odd.start();
        System.setProperty("paytix.server", "http://127.0.0.1:" + odd.getAddress().getPort() + "/");
        a = start("10", "5551234567", "60.00", "1.50");
        pay(a, "ann@mail.com");
        runTasks();
        odd.stop(0);
        // When the reply cannot be read, the pay button is hidden and a toast reports that the
        // status is unknown.
        assertEquals(View.GONE, a.findViewById(R.id.buttonPay).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment status unknown"));
    }

    @Test
    public void somervilleShowsServiceFee() {
        // Client code 21 shows the fee row labelled Service Fee and adds the fee into the total:
        // 60.00 + 1.50 = 61.50.
        PaymentConfirmation a = start("21", "5551234567", "60.00", "1.50");
        assertEquals(View.VISIBLE, a.findViewById(R.id.linear_convenience).getVisibility());
        assertEquals("Service Fee: 1.50 61.50", String.join(" ", text(a, R.id.convenienceText),
                text(a, R.id.textViewConvenience), text(a, R.id.textViewTotal)));
    }
}
