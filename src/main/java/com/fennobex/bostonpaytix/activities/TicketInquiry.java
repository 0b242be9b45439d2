/*
 * Looks up one ticket by number and client code and shows the result on this screen. onCreate
 * reads the ticket number, city and client code from saved state or the launching intent, then
 * starts a SearchTask. Its background step gets a JSON reply from TicketInquiryClient, and
 * onPostExecute parses it and picks an outcome: already paid, not found, or payable. The payable
 * outcome fills the detail views, keeps the amounts in the activity fields and reveals Pay Later
 * and Pay Now. Pay Later queues the ticket locally with a daily reminder, and Pay Now hands the
 * amounts to Billing. The 'Add' choice on the not-found dialog and Pay Later both save a
 * QueuedTicket and call scheduleReminder, and both refuse once six tickets are queued.
 */
package com.fennobex.bostonpaytix.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import models.NotificationEntity;
import models.QueuedTicket;
import app.payment.TicketInquiryClient;
import com.orm.query.Condition;
import com.orm.query.Select;

import com.fennobex.bostonpaytix.R;
import com.fennobex.bostonpaytix.receivers.PayTixAlarmReceiver;
import com.scopely.fontain.views.FontButton;
import com.scopely.fontain.views.FontTextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketInquiry extends AppCompatActivity {

    /**
     * The first three fields come from the intent or saved state and feed both the search and any
     * queue record. queueId is set only when a ticket is queued. The four money strings are set
     * only in the payable branch of onPostExecute.
     */
    String ticketNumber;
    String clientCode;
    String city;
    String queueId;
    String amount;
    String convenienceFee;
    String total;
    String minFee;

    /**
     * Looked up in onCreate, where the two buttons start out GONE.
     */
    FontTextView ticketNumberView;
    FontTextView statePlateView;
    FontTextView issueDateView;
    FontTextView violationView;
    FontTextView totalDueView;
    FontButton payLaterButton;
    FontButton payNowButton;
    FontTextView cambridgeTextView;
    /**
     * Held so onDestroy can cancel the search and reach its progress dialog.
     */
    SearchTask task;

    /**
     * Runs the inquiry off the main thread. params[0] is the ticket number and params[1] the
     * client code, in the order onCreate passes them.
     */
    private class SearchTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;

        /**
         * A JSONException from the client is printed and yields null. onPostExecute treats null
         * like a reply with no ticket, so the 'Ticket Not Found' dialog appears.
         */
        protected String doInBackground(String...params) {
            String result = null;
            TicketInquiryClient client = new TicketInquiryClient();

            try {
                result = client.inquireTicket(params[0], params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Neither back nor an outside touch can close this dialog, so only onPostExecute or
         * onDestroy removes it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TicketInquiry.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Searching for submitted ticket...");
            progressDialog.show();
        }

        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            JSONObject jsonObject = null;
            JSONArray jsonArray = null;

            JSONObject ticketObject = null;

            // Every value starts as an empty string, so the branch tests below compare strings
            // with no null checks. A null reply or an empty array leaves them all empty. A parse
            // failure part-way keeps whatever was read before it.
            String ticketNumber = "";
            String ticketAmount = "";
            String voilationCode = "";
            String issueDate= "";
            String plate = "";
            String totalAmount = "";
            String totalSurcharge = "";
            String convFee = "";
            String minFee = "";

            if(result != null) {
                try {
                    jsonObject = new JSONObject(result); // root object
                    jsonArray = new JSONArray(jsonObject.getString("inquiryDataV2")); // child object in array
                    // Each pass overwrites the locals, so if the array holds several entries, the
                    // last entry's values are the ones used.
                    for(int i = 0; i < jsonArray.length(); i++){
                        ticketObject = jsonArray.getJSONObject(i);
                        ticketNumber = ticketObject.getString("ticketNo");
                        ticketAmount = ticketObject.getString("ticketAmount");
                        voilationCode = ticketObject.getString("voilationCode");
                        issueDate = ticketObject.getString("issueDate");
                        plate = ticketObject.getString("plate");
                        totalAmount = ticketObject.getString("totalAmount");
                        totalSurcharge = ticketObject.getString("totalSurcharge"); 
                        convFee = ticketObject.getString("convFee");
                        minFee = ticketObject.getString("minFee");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Paid case: a ticket number came back with no violation code, no issue date and an
            // amount of exactly "0.00". An amount written as "0" does not match and falls through
            // to the later branches. The number stays visible while the other details are hidden,
            // and OK returns to MainActivity with CLEAR_TOP.
            if (!ticketNumber.equals("") && voilationCode.equals("") && issueDate.equals("") && ticketAmount.equals("0.00")) {
                ticketNumberView.setText(ticketNumber);
                statePlateView.setVisibility(View.INVISIBLE);
                issueDateView.setVisibility(View.INVISIBLE);
                violationView.setVisibility(View.INVISIBLE);
                totalDueView.setVisibility(View.INVISIBLE);
                AlertDialog.Builder alert = new AlertDialog.Builder(TicketInquiry.this);
                alert.setTitle("Ticket Paid");
                alert.setMessage("Ticket has already been paid.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        Intent mainIntent = new Intent(TicketInquiry.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }
                });
                // Dialog buttons exist only once the dialog is shown, so their colors are set
                // after show().
                final AlertDialog dialog = alert.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF0400"));
            } else if(ticketNumber.equals("") && plate.equals("")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(TicketInquiry.this);
                alert.setTitle("Ticket Not Found");
                alert.setMessage("Your ticket was not found in the system. Tickets can take up to 24 hours to get into the system. Please make sure you entered the correct ticket number or touch 'Add' to have PayTix send you a notification when your ticket becomes available for payment.").setCancelable(false)
                        .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The duplicate check uses the activity field, which holds the
                                // number entered for this screen. The local ticketNumber is empty
                                // in this branch.
                                List<QueuedTicket> queuedTickets = Select.from(QueuedTicket.class).list();
                                List<QueuedTicket> existingTicket = Select.from(QueuedTicket.class).where(Condition.prop("TICKETNUMBER").eq(TicketInquiry.this.ticketNumber)).list();
                                if(existingTicket.size() > 0) {
                                    Toast.makeText(TicketInquiry.this, "Ticket already in the list.", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    // This path adds only while fewer than six tickets are queued.
                                    // With five queued, the new one is saved as the sixth. With
                                    // six, it shows a toast and goes to MainActivity. Tickets
                                    // added here are stored as "Not Available", while Pay Later
                                    // stores "Available".
                                    if(queuedTickets.size() < 6) {
                                        // A fresh random UUID, shared by the saved record and the
                                        // reminder's extras.
                                        queueId = UUID.randomUUID().toString();
                                        QueuedTicket queuedTicket = new QueuedTicket(queueId, TicketInquiry.this.ticketNumber, city, clientCode, "Not Available");
                                        queuedTicket.save();
                                        scheduleReminder(queuedTicket);
                                        Toast.makeText(TicketInquiry.this, "Ticket successfully added to your queue.", Toast.LENGTH_SHORT).show();
                                        // An analytics event is sent only on this successful add
                                        // path; Pay Later sends none.
                                        Tracker tracker = GoogleAnalytics.getInstance(TicketInquiry.this).newTracker("UA-XXXXXXXX-X");
                                        tracker.setScreenName("ticket view");
                                        tracker.send(new EventBuilder()
                                                .setCategory("Android")
                                                .setAction("click")
                                                .setLabel("ticket list")
                                                .build());
                                        Intent mainIntent = new Intent(TicketInquiry.this, MainActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(mainIntent);
                                    } else if(queuedTickets.size() >= 6) {
                                        Toast.makeText(TicketInquiry.this, "Cannot have more than six tickets in your queue.", Toast.LENGTH_SHORT).show();
                                        Intent mainIntent = new Intent(TicketInquiry.this, MainActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(mainIntent);
                                    }
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel only closes this screen; nothing is saved.
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                final AlertDialog dialog = alert.create();
                dialog.show();
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(Color.parseColor("#FFFF0400"));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF0400"));
            } else if(ticketNumber.equals("") && !plate.equals("") && ticketAmount.equals("0.00")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(TicketInquiry.this);
                alert.setTitle("Ticket Paid");
                alert.setMessage("Ticket has already been paid.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        Intent mainIntent = new Intent(TicketInquiry.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }
                });
                final AlertDialog dialog = alert.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF0400"));
            } else {
                // Payable case, reached when none of the above match, for example a number with a
                // nonzero amount. The details are shown, both buttons appear, and the amounts are
                // kept for Pay Now.
                ticketNumberView.setText(ticketNumber);
                statePlateView.setText(plate);
                issueDateView.setText(issueDate);
                violationView.setText(voilationCode);
                totalDueView.setText(ticketAmount);
                payLaterButton.setVisibility(View.VISIBLE);
                payNowButton.setVisibility(View.VISIBLE);
                amount = ticketAmount;
                total = totalAmount;
                convenienceFee = totalSurcharge;
                // Qualified because the local minFee shadows the field.
                TicketInquiry.this.minFee = minFee;

                // The fee notice appears only when the client code contains "21" and convFee is
                // neither "0.00" nor "0". For example, convFee "2.5" and minFee "1.00" give "A
                // 2.5% service fee with a minimum fee of $1.00 will be applied…".
                if (clientCode.contains("21") && convFee != null && (!convFee.equals("0.00") && !convFee.equals("0"))) {
                    String str1 = "A ";
                    String str2 = "% service fee with a minimum fee of $";
                    String str3 = " will be applied to all credit/debit card transactions. You can add your ticket to the TicketList by tapping 'Pay Later'";
                    String text = str1 + convFee + str2 + minFee + str3;
                    cambridgeTextView.setText(text);
                }
            }
        }
    }

    // Schedules a daily reminder for the ticket, first firing ten hours from now.
    private void scheduleReminder(QueuedTicket queuedTicket) {
        // Links the alarm's extras to the NotificationEntity saved at the end.
        String uniqueId = UUID.randomUUID().toString();

        long now = System.currentTimeMillis();
        Calendar firstReminder = Calendar.getInstance();
        firstReminder.setTimeInMillis(now);
        // At 09:00 the first reminder is due around 19:00.
        firstReminder.add(Calendar.HOUR_OF_DAY, 10);

        AlarmManager alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(TicketInquiry.this, PayTixAlarmReceiver.class);
        notificationIntent.putExtra("notification_id", uniqueId);
        notificationIntent.putExtra("ticket_number", queuedTicket.ticketNumber);
        notificationIntent.putExtra("client_code", queuedTicket.clientCode);
        notificationIntent.putExtra("ticket_id", queuedTicket.queueId);

        // The request code is the current time cast to int, so each call normally gets its own
        // PendingIntent. With FLAG_UPDATE_CURRENT, a repeated request code would update the
        // existing intent's extras instead.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                (int)now,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Inexact repeating lets the system batch this alarm, so it may fire after firstReminder.
        // RTC_WAKEUP wakes the device for it each day.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstReminder.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // Records the id, the scheduling time and the ticket's keys next to the alarm just set.
        NotificationEntity notificationEntity = new NotificationEntity(uniqueId, now, queuedTicket.ticketNumber, queuedTicket.clientCode, queuedTicket.queueId);
        notificationEntity.save();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the ticket details out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_ticket_inquiry);

        // Saved state takes precedence, so a recreated screen searches the same ticket. The intent
        // key for the city is "city_name", while the saved key is "city". With no extras, all
        // three fields stay null and are passed to the search as they are.
        if(savedInstanceState != null) {
            ticketNumber = savedInstanceState.getString("ticket_number");
            clientCode = savedInstanceState.getString("client_code");
            city = savedInstanceState.getString("city");
        } else {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                ticketNumber = extras.getString("ticket_number");
                city = extras.getString("city_name");
                clientCode = extras.getString("client_code");
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("TICKET INQUIRY");
        }

        ticketNumberView = (FontTextView) findViewById(R.id.textViewTicketNumber);
        statePlateView = (FontTextView) findViewById(R.id.textViewStatePlate);
        issueDateView = (FontTextView) findViewById(R.id.textViewIssueDate);
        violationView = (FontTextView) findViewById(R.id.textViewViolation);
        totalDueView = (FontTextView) findViewById(R.id.textViewTotalDue);
        payLaterButton = (FontButton) findViewById(R.id.buttonPayLater);
        payNowButton = (FontButton) findViewById(R.id.buttonPayNow);
        cambridgeTextView  = (FontTextView) findViewById(R.id.cambridgeText);

        payLaterButton.setVisibility(View.GONE);
        payNowButton.setVisibility(View.GONE);

        // The search starts before the listeners are attached. Its result is posted to the main
        // thread, so it arrives only after onCreate returns.
        task = new SearchTask();
        task.execute(ticketNumber, clientCode);

        payLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the number is already queued, Pay Later shows a toast and opens MainActivity
                // without CLEAR_TOP. Otherwise it saves an "Available" ticket under the same
                // six-ticket limit and reminder as the Add path.
                List<QueuedTicket> existingTicket = Select.from(QueuedTicket.class).where(Condition.prop("TICKETNUMBER").eq(ticketNumber)).list();
                if(existingTicket.size() > 0) {
                    Toast.makeText(TicketInquiry.this, "Ticket already in the list.", Toast.LENGTH_SHORT).show();
                    Intent mainIntent = new Intent(TicketInquiry.this, MainActivity.class);
                    startActivity(mainIntent);
                } else {
                    List<QueuedTicket> queuedTickets = Select.from(QueuedTicket.class).list();
                    if(queuedTickets.size() < 6) {
                        queueId = UUID.randomUUID().toString();
                        QueuedTicket queuedTicket = new QueuedTicket(queueId, ticketNumber, city, clientCode, "Available");
                        queuedTicket.save();
                        scheduleReminder(queuedTicket);
                        Toast.makeText(TicketInquiry.this, "Ticket successfully added to your queue.", Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(TicketInquiry.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    } else if(queuedTickets.size() >= 6) {
                        Toast.makeText(TicketInquiry.this, "Cannot have more than six tickets in your queue.", Toast.LENGTH_SHORT).show();
                        Intent mainIntent = new Intent(TicketInquiry.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }
                }
            }
        });

        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amounts come from onPostExecute, which sets them in the same main-thread
                // step that makes this button visible.
                Bundle bundle = new Bundle();
                bundle.putString("ticket_number", ticketNumber);
                bundle.putString("client_code", clientCode);
                bundle.putString("city", city);
                bundle.putString("amount", amount);
                bundle.putString("convenience", convenienceFee);
                bundle.putString("total", total);
                bundle.putString("minFee", minFee);
                Intent intent = new Intent(TicketInquiry.this, Billing.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the three inputs are kept. Parsed amounts are not saved; onCreate runs the search
        // again instead.
        savedInstanceState.putString("ticket_number", ticketNumber);
        savedInstanceState.putString("client_code", clientCode);
        savedInstanceState.putString("city", city);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A search still running is dropped with its dialog, so nothing is shown on this screen once it
     * is gone. A recreated screen runs its own search.
     */
    @Override
    protected void onDestroy() {
        task.cancel(true);
        // onPreExecute runs inside execute() in onCreate, so progressDialog is already set by the
        // time this runs.
        task.progressDialog.dismiss();
        super.onDestroy();
    }

}
