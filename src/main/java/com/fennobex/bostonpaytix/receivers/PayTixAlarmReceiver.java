/*
 * Handles the alarm for one queued ticket. It reads the ticket extras, keeps the broadcast open
 * with goAsync and runs AvailabilityCheckTask, which asks the server in the background and parses
 * the reply on the main thread. When the reply names a ticket, it posts a notification that opens
 * TicketList and marks the matching stored row "Available". Zero-amount, not-found and empty
 * replies only end the broadcast. The three-way test on ticketNo, plate and ticketAmount matches
 * the one in the list refresh.
 */
package com.fennobex.bostonpaytix.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fennobex.bostonpaytix.R;
import com.fennobex.bostonpaytix.activities.TicketList;

import app.payment.TicketInquiryClient;

import androidx.core.app.NotificationCompat;

import com.orm.SugarRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.QueuedTicket;

public class PayTixAlarmReceiver extends BroadcastReceiver {

    private Context context;

    private String notificationId;
    private String ticketNumber;
    private String clientCode;
    private String ticketId;
    /**
     * Every path through onPostExecute calls finish on this exactly once; a path that skipped it
     * would leave the broadcast pending.
     */
    private PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        notificationId = intent.getStringExtra("notification_id");
        ticketNumber = intent.getStringExtra("ticket_number");
        clientCode = intent.getStringExtra("client_code");
        ticketId = intent.getStringExtra("ticket_id");

        // Keeps the broadcast, and so the process, alive until onPostExecute finishes it.
        pendingResult = goAsync();
        // The argument order matters: doInBackground reads the ticket number at index 0 and the
        // client code at index 1.
        new AvailabilityCheckTask().execute(ticketNumber, clientCode);
    }

    private class AvailabilityCheckTask extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            TicketInquiryClient client = new TicketInquiryClient();
            String response = null;
            // A JSONException here gives a null response, which onPostExecute treats as no answer.
            try {
                response = client.inquireTicket(strings[0], strings[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // No answer (server unreachable): nothing to check, as in the list refresh.
            if (response == null) {
                pendingResult.finish();
                return;
            }
            String ticketNumber = "";
            String invoiceAmount = "";
            String plateNumber = "";
            try {
                JSONObject ticketDataJSON = new JSONObject(response);
                String ticketData = ticketDataJSON.getString("inquiryDataV2");
                JSONArray lineOfTicketData = new JSONArray(ticketData);
                // Each row overwrites the values, so the last row of inquiryDataV2 decides the
                // outcome.
                for (int x = 0; x < lineOfTicketData.length(); x++) {
                    JSONObject ticketDetail = lineOfTicketData.getJSONObject(x);
                    ticketNumber = ticketDetail.getString("ticketNo");
                    invoiceAmount = ticketDetail.getString("ticketAmount");
                    ticketDetail.getString("voilationCode");
                    ticketDetail.getString("issueDate");
                    plateNumber = ticketDetail.getString("plate");
                    ticketDetail.getString("totalAmount");
                    ticketDetail.getString("totalSurcharge");
                    // This path also requires minFee; a reply without it throws after the other
                    // values are read, and those values are kept.
                    ticketDetail.getString("minFee");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A zero-amount ticket and a ticket that is not found both end silently, with no
            // notification and no status change.
            if (ticketNumber.equals("") && !plateNumber.equals("") && invoiceAmount.equals("0.00")) {
                pendingResult.finish();
                return;
            } else if (ticketNumber.equals("") && plateNumber.equals("")) {
                pendingResult.finish();
                return;
            } else {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent targetIntent = new Intent(context, TicketList.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
                // PendingIntent that opens TicketList.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Ticket Available")
                        .setContentText("Ticket " + ticketNumber + " may be available to be paid.").setContentIntent(pendingIntent);
                mBuilder.setAutoCancel(true);
                Notification notification = mBuilder.build();
                // With the fixed id 1, a new notification replaces one still showing for another
                // ticket.
                notificationManager.notify(1, notification);
                //mark the ticket as available
                List<QueuedTicket> tickets = SugarRecord.find(QueuedTicket.class, "ticketid = ?", ticketId);
                QueuedTicket queuedTicket = tickets.isEmpty() ? null : tickets.get(0);
                if (queuedTicket != null) {
                    queuedTicket.status = "Available";
                    queuedTicket.save();
                }
                pendingResult.finish();
            }
        }

    }

}
