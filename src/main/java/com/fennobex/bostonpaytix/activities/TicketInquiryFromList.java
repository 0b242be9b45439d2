/*
 * Repeats the TicketInquiry lookup on a screen whose dialogs all lead back to TicketList and which
 * offers no queueing. onCreate reads the ticket number, city and client code from saved state or
 * the intent and starts a ListSearchTask. Its onPostExecute parses the reply and either shows a
 * dialog or fills the details and reveals Pay Now, which sends the amounts to Billing. No convFee
 * or minFee is parsed here, so Billing gets no minFee extra and no fee notice is shown. A ticket
 * that is not found is reported as not yet available, with no offer to add it.
 */
package com.fennobex.bostonpaytix.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.payment.TicketInquiryClient;

import com.fennobex.bostonpaytix.R;
import com.scopely.fontain.views.FontButton;
import com.scopely.fontain.views.FontTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketInquiryFromList extends AppCompatActivity {

    /**
     * The first three fields come from the intent or saved state. amount, convenienceFee and total
     * are set only in the payable branch of onPostExecute.
     */
    String ticketNumber;
    String clientCode;
    String city;
    String amount;
    String convenienceFee;
    String total;

    FontTextView ticketNumberView;
    FontTextView statePlateView;
    FontTextView issueDateView;
    FontTextView violationView;
    FontTextView totalDueView;
    FontButton payNowButton;
    /**
     * Held so onDestroy can cancel the search and dismiss its dialog.
     */
    ListSearchTask task;

    private class ListSearchTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;

        /**
         * params[0] is the ticket number and params[1] the client code. On a JSONException the
         * result is null, which leads to the 'Ticket Not Available' dialog.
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
         * The dialog cannot be cancelled by back or an outside touch, so only onPostExecute or
         * onDestroy removes it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TicketInquiryFromList.this);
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

            // Empty defaults let the branch tests run without null checks. A null reply or an
            // empty array leaves every value empty.
            String ticketNumber = "";
            String ticketAmount = "";
            String voilationCode = "";
            String issueDate= "";
            String plate = "";
            String totalAmount = "";
            String totalSurcharge = "";

            if(result != null) {
                try {
                    jsonObject = new JSONObject(result); // root object
                    jsonArray = new JSONArray(jsonObject.getString("inquiryDataV2")); // child object in array
                    // With several entries in the array, the last one's values are used.
                    for(int i = 0; i < jsonArray.length(); i++){
                        ticketObject = jsonArray.getJSONObject(i);
                        ticketNumber = ticketObject.getString("ticketNo");
                        ticketAmount = ticketObject.getString("ticketAmount");
                        voilationCode = ticketObject.getString("voilationCode");
                        issueDate = ticketObject.getString("issueDate");
                        plate = ticketObject.getString("plate");
                        totalAmount = ticketObject.getString("totalAmount");
                        totalSurcharge = ticketObject.getString("totalSurcharge");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Paid case: a number came back with no violation code, no issue date and an amount of
            // exactly "0.00". OK returns to TicketList with CLEAR_TOP.
            if (!ticketNumber.equals("") && voilationCode.equals("") && issueDate.equals("") && ticketAmount.equals("0.00")) {
                ticketNumberView.setText(ticketNumber);
                statePlateView.setVisibility(View.INVISIBLE);
                issueDateView.setVisibility(View.INVISIBLE);
                violationView.setVisibility(View.INVISIBLE);
                totalDueView.setVisibility(View.INVISIBLE);
                AlertDialog.Builder alert = new AlertDialog.Builder(TicketInquiryFromList.this);
                alert.setTitle("Ticket Paid");
                alert.setMessage("Ticket has already been paid.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        Intent mainIntent = new Intent(TicketInquiryFromList.this, TicketList.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }
                });
                final AlertDialog dialog = alert.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF0400"));
            } else if(ticketNumber.equals("") && plate.equals("")){
                AlertDialog.Builder alert = new AlertDialog.Builder(TicketInquiryFromList.this);
                alert.setTitle("Ticket Not Available");
                // Uses the activity field, because the local ticketNumber is empty in this branch.
                alert.setMessage("Ticket Number " + TicketInquiryFromList.this.ticketNumber + " is not yet available to be paid. Please try again later.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        Intent mainIntent = new Intent(TicketInquiryFromList.this, TicketList.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }
                });
                final AlertDialog dialog = alert.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF0400"));
            } else if(ticketNumber.equals("") && !plate.equals("") && ticketAmount.equals("0.00")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(TicketInquiryFromList.this);
                alert.setTitle("Ticket Paid");
                alert.setMessage("Ticket has already been paid.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        Intent mainIntent = new Intent(TicketInquiryFromList.this, TicketList.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }
                });
                final AlertDialog dialog = alert.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF0400"));
            } else {
                // Payable case: the amounts are stored before Pay Now becomes visible, in the same
                // main-thread step.
                ticketNumberView.setText(ticketNumber);
                statePlateView.setText(plate);
                issueDateView.setText(issueDate);
                violationView.setText(voilationCode);
                totalDueView.setText(ticketAmount);

                amount = ticketAmount;
                total = totalAmount;
                convenienceFee = totalSurcharge;

                payNowButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps ticket details out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_ticket_inquiry_from_list);

        // Saved state takes precedence over the intent. The intent's city key is "city_name",
        // while the saved key is "city".
        if (savedInstanceState != null) {
            ticketNumber = savedInstanceState.getString("ticket_number");
            clientCode = savedInstanceState.getString("client_code");
            city = savedInstanceState.getString("city");
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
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
        payNowButton = (FontButton) findViewById(R.id.buttonPayNow);

        // Stays hidden unless the payable branch runs.
        payNowButton.setVisibility(View.GONE);

        // The result is posted to the main thread, so it arrives only after onCreate has attached
        // the listener below.
        task = new ListSearchTask();
        task.execute(ticketNumber, clientCode);

        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike TicketInquiry, no "minFee" extra is sent to Billing.
                Bundle bundle = new Bundle();
                bundle.putString("ticket_number", ticketNumber);
                bundle.putString("client_code", clientCode);
                bundle.putString("city", city);
                bundle.putString("amount", amount);
                bundle.putString("convenience", convenienceFee);
                bundle.putString("total", total);
                Intent intent = new Intent(TicketInquiryFromList.this, Billing.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the inputs are saved; the amounts are rebuilt by a new search.
        savedInstanceState.putString("ticket_number", ticketNumber);
        savedInstanceState.putString("client_code", clientCode);
        savedInstanceState.putString("city", city);
        super.onSaveInstanceState(savedInstanceState);
    }

    // As in TicketInquiry: a running search and its dialog end with this screen.
    @Override
    protected void onDestroy() {
        task.cancel(true);
        // progressDialog was set by onPreExecute during execute() in onCreate.
        task.progressDialog.dismiss();
        super.onDestroy();
    }

}
