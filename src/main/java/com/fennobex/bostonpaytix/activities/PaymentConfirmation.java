/*
 * Shows a ticket-payment confirmation screen and submits the payment. onCreate fills the
 * activity's string fields from the launching intent, or from saved state after a rebuild, and
 * shows the ticket number, the last four card digits, the amount, the fee and a recomputed total.
 * Pay checks the email, saves it and starts SubmitPaymentTask, which sends the fields through
 * TicketPaymentClient on a worker thread. The JSON reply then either marks the local ticket paid
 * and clears its reminder alarm, or offers a retry. onSaveInstanceState writes the fields back
 * under the keys onCreate reads.
 */
package com.fennobex.bostonpaytix.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import app.payment.PaymentDetails;
import app.payment.TicketPaymentClient;
import models.NotificationEntity;
import models.QueuedTicket;
import com.fennobex.bostonpaytix.R;
import com.fennobex.bostonpaytix.receivers.PayTixAlarmReceiver;
import com.scopely.fontain.views.FontButton;
import com.scopely.fontain.views.FontEditText;
import com.scopely.fontain.views.FontTextView;

import com.orm.SugarRecord;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirmation activity that shows the details of the ticket and payment
 *
 */
public class PaymentConfirmation extends AppCompatActivity {

    /**
     * Shared state for the screen and the payment task; all are strings as received in the extras,
     * and onSaveInstanceState must persist each one onCreate restores, or it is null after
     * rotation.
     */
    String ticketNumber, clientCode, city, month, year, firstName,
            lastName, zip, card, security, amount, minFee, email,
            total, convenience, paymentResult;

    /**
     * Parsed numeric forms of amount and convenience; totalValue is their sum and is what the
     * Total row shows.
     */
    double amountValue, convenienceValue, totalValue;

    FontTextView ticketNumberView, cardNumberView, amountView, totalView, convenienceView, convenienceLabel;
    FontButton payButton, cancelButton;
    FontEditText emailInput;
    LinearLayout convenienceLayout, convenienceContainer;

    /**
     * Private preferences file; holds the last used email so the field is prefilled on the next
     * visit.
     */
    private SharedPreferences preferences;

    /**
     * Tests the provided input to see if it is valid email address
     * @param email the email address to test
     * @return true if the provided input is a valid email address, otherwise false.
     */
    public static boolean isValidEmail(String email) {
        Pattern p = Pattern.compile("^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        // matches() needs the whole string to fit, not just a substring.
        return m.matches();
    }

    /**
     * Called when the activity is created.
     * @param savedInstanceState has the saved instance state of the saved activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings, since it shows
        // card digits.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_payment_confirmation);
        preferences = getSharedPreferences("com.fennobex.bostonpaytix", Context.MODE_PRIVATE);
        // An empty string when no email was saved yet, so setText below never gets null.
        email = preferences.getString("email", "");

        // check if there is saved state, if so this is a screen was rotated so restore saved data
        // else this is first time, so create the screen with displaying appropriate data
        if (savedInstanceState != null) {
            // Saved state wins over the intent so values survive a rotation; the keys must stay
            // identical to those written in onSaveInstanceState.
            ticketNumber = savedInstanceState.getString("ticket_number");
            clientCode = savedInstanceState.getString("client_code");
            city = savedInstanceState.getString("city");
            amount = savedInstanceState.getString("amount");
            total = savedInstanceState.getString("total");
            convenience = savedInstanceState.getString("convenience");
            minFee = savedInstanceState.getString("minFee");
            firstName = savedInstanceState.getString("first_name");
            lastName = savedInstanceState.getString("last_name");
            zip = savedInstanceState.getString("zip");
            card = savedInstanceState.getString("card");
            security = savedInstanceState.getString("security");
            month = savedInstanceState.getString("month");
            year = savedInstanceState.getString("year");
        } else {
            // Extras come from the screen that started this one; without them every field stays
            // null and the parsing below throws.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                ticketNumber = extras.getString("ticket_number");
                clientCode = extras.getString("client_code");
                city = extras.getString("city");
                amount = extras.getString("amount");
                total = extras.getString("total");
                firstName = extras.getString("first_name");
                lastName = extras.getString("last_name");
                zip = extras.getString("zip");
                card = extras.getString("card");
                security = extras.getString("security");
                month = extras.getString("month");
                year = extras.getString("year");
                convenience = extras.getString("convenience");
                minFee = extras.getString("minFee");
            }
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("CONFIRM");
        }

        // A locale currency format with its symbol blanked, giving grouped two-decimal numbers
        // with no sign.
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        DecimalFormat decimalFormat = (DecimalFormat) nf;
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        // The symbols object is a copy, so it must be set back on the format for the blank symbol
        // to apply.
        symbols.setCurrencySymbol("");
        decimalFormat.setDecimalFormatSymbols(symbols);

        // amount and convenience must parse as doubles, or onCreate throws NumberFormatException.
        amountValue = Double.parseDouble(amount);
        convenienceValue = Double.parseDouble(convenience);
        totalValue = amountValue + convenienceValue;
        // Any total passed in is replaced. Example in a US locale: amount "45.00", convenience
        // "1.50", giving 46.5 and then "46.50"; a sum of 1046.5 shows as "1,046.50".
        total = nf.format(totalValue);

        convenienceLayout = (LinearLayout) findViewById(R.id.linearLayoutConvenience);
        ticketNumberView = (FontTextView) findViewById(R.id.textViewTicketNumber);
        cardNumberView = (FontTextView) findViewById(R.id.textViewCCNumber);
        amountView = (FontTextView) findViewById(R.id.textViewAmount);
        convenienceView = (FontTextView) findViewById(R.id.textViewConvenience);
        totalView = (FontTextView) findViewById(R.id.textViewTotal);
        emailInput = (FontEditText) findViewById(R.id.editTextEmail);
        cancelButton = (FontButton) findViewById(R.id.buttonCancel);
        payButton = (FontButton) findViewById(R.id.buttonPay);
        convenienceLabel = (FontTextView) findViewById(R.id.convenienceText);
        convenienceContainer = (LinearLayout) findViewById(R.id.linear_convenience);

        ticketNumberView.setText(ticketNumber);
        // Only the last four card characters are shown, so card must be at least four characters
        // long or substring throws.
        cardNumberView.setText(card.substring(card.length() - 4));
        amountView.setText(amount);
        totalView.setText(total);
        emailInput.setText(email);
        convenienceView.setText(convenience);

        // A substring test, so any client code containing "21", such as "1210", relabels the fee
        // row.
        if(clientCode.contains("21")) {
            convenienceLabel.setText("Service Fee:");
        }

        // The row is hidden only for these exact strings; an amount such as "0.0" still shows.
        if (convenience.equals("") || convenience.equals("0.00"))
            convenienceContainer.setVisibility(View.GONE);

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: blank, format, network, then saving; the first failure
                // shows its toast and stops, so no payment is sent.
                Editor editor;
                // Trimmed so stray spaces from the keyboard do not fail validation or get saved.
                email = emailInput.getText().toString().trim();
                if (!email.equals("")) {
                    if (isValidEmail(email)) {
                        if (isNetworkConnected()) {
                            editor = preferences.edit();
                            editor.putString("email", email);
                            // commit() writes synchronously and returns whether it succeeded, so
                            // the payment only starts once the email is stored.
                            if (editor.commit()) {
                                Tracker tracker = GoogleAnalytics.getInstance(PaymentConfirmation.this).newTracker("UA-XXXXXXXX-X");
                                tracker.setScreenName("ticket entry");
                                tracker.send(new EventBuilder().setCategory("Android").setAction("click").setLabel("payment").build());
                                // Each run needs a new task, because an AsyncTask instance can
                                // only be executed once.
                                new SubmitPaymentTask().execute();
                            } else {
                                Toast.makeText(PaymentConfirmation.this,"Error saving email address", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(PaymentConfirmation.this,"Network not available", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(PaymentConfirmation.this, "Not a valid email address", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PaymentConfirmation.this,"Email address cannot be blank", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity without finishing this one, so this screen stays on the back
                // stack.
                Intent intent = new Intent(PaymentConfirmation.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Called when a screen is rotated or closed.
     * @param savedInstanceState the state to be persisted.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors the restore block in onCreate key for key; total is saved formatted but is
        // recomputed from amount and convenience on restore.
        savedInstanceState.putString("ticket_number", ticketNumber);
        savedInstanceState.putString("client_code", clientCode);
        savedInstanceState.putString("city", city);
        savedInstanceState.putString("amount", amount);
        savedInstanceState.putString("total", total);
        savedInstanceState.putString("convenience", convenience);
        savedInstanceState.putString("minFee", minFee);
        savedInstanceState.putString("first_name", firstName);
        savedInstanceState.putString("last_name", lastName);
        savedInstanceState.putString("zip", zip);
        savedInstanceState.putString("card", card);
        savedInstanceState.putString("security", security);
        savedInstanceState.putString("month", month);
        savedInstanceState.putString("year", year);
        // Called last so the superclass also saves view state into the same bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Checks whether a network connection is available.
     * @return true if the network is connected, otherwise false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no default network, which the null test treats as
        // disconnected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Uses an Async task to send the payment information to the api endpoint
     *
     */
    private class SubmitPaymentTask extends AsyncTask<String, Integer, String> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {
            // Runs on a worker thread and reads the activity's fields directly, so they must not
            // change while the request is in flight.
            PaymentDetails paymentDetails = new PaymentDetails();
            // The address is a fixed label, and the name on account is first and last name joined
            // by one space.
            paymentDetails.setAddress("Mobile Payment");
            paymentDetails.setCardNumber(card);
            paymentDetails.setClientCode(clientCode);
            paymentDetails.setCity(city);
            paymentDetails.setCvvTwo(security);
            paymentDetails.setDocumentNum(ticketNumber);
            paymentDetails.setEmail(email);
            paymentDetails.setExpMonth(month);
            paymentDetails.setExpYear(year);
            paymentDetails.setItemAmount(amount);
            paymentDetails.setZip(zip);
            paymentDetails.setState(city);
            paymentDetails.setNameOnAccount(firstName + " " + lastName);

            TicketPaymentClient client = new TicketPaymentClient();

            // Blocks this worker thread until the client returns; a null result skips all handling
            // in onPostExecute except closing the dialog.
            String result = client.submitPayment(paymentDetails);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed first so it does not stay on screen, whatever the outcome.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result != null)
                try {
                    JSONObject resultJson = new JSONObject(result);

                    // The value is unused, but getString throws JSONException if the key is
                    // missing, sending the reply to the catch block.
                    resultJson.getString("statusSummery");
                    // getString turns a JSON boolean true into "true", so both a boolean and a
                    // string reply pass the test below.
                    String paid = resultJson.getString("paymentIsComplete");

                    if(paid.equals("true"))
                    {
                        paymentResult = "success";

                        // Only the first matching local ticket is updated; if none is stored the
                        // payment still counts as successful.
                        List<QueuedTicket> currentTicket = SugarRecord.find(QueuedTicket.class,
                                "ticketnumber = ?", ticketNumber);
                        if (!currentTicket.isEmpty()) {
                            QueuedTicket ticket = currentTicket.get(0);
                            if (ticket != null) {
                                ticket.status = "Paid";
                                ticket.save();
                            }
                        }

                        List<NotificationEntity> currentNotification = SugarRecord
                                .find(NotificationEntity.class, "notificationticketnumber = ?", ticketNumber);
                        if (!currentNotification.isEmpty()) {
                            NotificationEntity notification = currentNotification.get(0);
                            if (notification != null) {
                                Intent alarmIntent = new Intent(PaymentConfirmation.this, PayTixAlarmReceiver.class);
                                // Cancelling only matches a pending alarm built with an equal
                                // intent to the same receiver and the same request code, so the
                                // request code is rebuilt from the stored alarmTime the same way.
                                PendingIntent sender = PendingIntent.getBroadcast(PaymentConfirmation.this, (int)notification.alarmTime, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                                alarmManager.cancel(sender);
                                // The notification row is deleted after its alarm is cancelled, so
                                // no reminder fires for a paid ticket.
                                notification.delete();
                            }
                        }

                        // Not cancelable, so OK is the only way out and always leads to
                        // MainActivity.
                        AlertDialog.Builder dl = new AlertDialog.Builder(PaymentConfirmation.this);
                        dl.setTitle("Payment Successful");
                        dl.setMessage("Thank you for using PayTix! Your ticket payment has been successfully processed and you will receive an email with your payment and receipt shortly.")
                                .setCancelable(false).setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        Intent intent = new Intent(PaymentConfirmation.this, MainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                        AlertDialog dialog = dl.create();
                        dialog.show();
                        // getButton returns a button only after show() has built the dialog, so
                        // this must follow show().
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF0400"));
                        // Pay and Cancel are hidden so the same payment cannot be sent again from
                        // this screen.
                        cancelButton.setVisibility(View.GONE);
                        payButton.setVisibility(View.GONE);
                    } else {
                        // Hidden before the dialog so the only actions left are OK and Retry.
                        cancelButton.setVisibility(View.GONE);
                        payButton.setVisibility(View.GONE);

                        AlertDialog.Builder dl = new AlertDialog.Builder(PaymentConfirmation.this);
                        dl.setTitle("Payment Failed");
                        dl.setMessage("You're payment failed to process, or ticket was already paid; please try again later. If the problem persists, contact customer service.")
                                .setCancelable(false).setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        Intent intent = new Intent(PaymentConfirmation.this, MainActivity.class);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("Retry",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Retry checks connectivity again and starts a new task
                                        // with the same field values.
                                        if(isNetworkConnected())
                                        {
                                            new SubmitPaymentTask().execute();
                                        } else {
                                            Toast.makeText(PaymentConfirmation.this,"No connection available.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                        AlertDialog dialog = dl.create();
                        dialog.show();
                        // Both button colors are set after show(), for the same reason as in the
                        // success dialog.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FFFF0400"));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFF0400"));
                    }
                } catch (JSONException e) {
                    // A malformed response or a missing key leaves the outcome unknown: the card
                    // may have been charged, so Pay is hidden and the user is told to check.
                    e.printStackTrace();
                    payButton.setVisibility(View.GONE);
                    Toast.makeText(PaymentConfirmation.this, "Payment status unknown. Check your email for a receipt before paying again.", Toast.LENGTH_LONG).show();
                }
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot leave the spinner while the request runs.
            progressDialog = new ProgressDialog(PaymentConfirmation.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Processing...");
            progressDialog.show();
        }
    }
}
