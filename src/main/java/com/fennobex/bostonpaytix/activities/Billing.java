/*
 * Collects the payer's first name, last name, zip and email, prefilled from app-private shared
 * preferences. It checks them in a fixed order, then either saves them back or passes them on to
 * CardInfo together with the ticket and payment values. Those ticket values come from the
 * launching intent's extras, or from saved state after recreation. onSaveInstanceState writes the
 * same seven keys, so a recreated screen can still forward them unchanged. Both buttons reread and
 * trim the inputs and run the same chain of checks, showing a toast only for the first check that
 * fails.
 */
package com.fennobex.bostonpaytix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fennobex.bostonpaytix.R;
import com.scopely.fontain.views.FontButton;
import com.scopely.fontain.views.FontEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Billing extends AppCompatActivity {
    /**
     * The first four mirror the input fields and preferences. The other seven are read and
     * forwarded as strings and never parsed in this class.
     */
    String firstName, lastName, zip, email, ticketNumber, clientCode, city, amount, total, convenience, minFee;
    FontEditText firstNameEdit, lastNameEdit, zipEdit, emailEdit;
    FontButton saveButton, cardInfoButton;
    /**
     * Opened in onCreate and used by the save listener to write the four user values.
     */
    private SharedPreferences preferences;

    public static boolean isValidEmail(String email){
        String emailPattern = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_billing);

        // MODE_PRIVATE limits the file to this app; the empty-string defaults leave the inputs
        // blank on first run.
        preferences = getSharedPreferences("com.fennobex.bostonpaytix", Context.MODE_PRIVATE);
        firstName = preferences.getString("first_name", "");
        lastName = preferences.getString("last_name", "");
        zip = preferences.getString("zip", "");
        email = preferences.getString("email", "");

        // Saved state takes precedence over the intent extras. If both are null, the seven
        // pass-through fields stay null and are later put into the CardInfo bundle as null.
        if(savedInstanceState != null || getIntent().getExtras()!= null) {
            Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
            ticketNumber = bundle.getString("ticket_number");
            clientCode = bundle.getString("client_code");
            city = bundle.getString("city");
            amount = bundle.getString("amount");
            total = bundle.getString("total");
            convenience = bundle.getString("convenience");
            minFee = bundle.getString("minFee");
        }

        // Only the title is set; no up arrow is enabled on this screen.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("BILLING");
        }

        firstNameEdit = (FontEditText)findViewById(R.id.textViewFirstName);
        lastNameEdit = (FontEditText)findViewById(R.id.textViewLastName);
        zipEdit = (FontEditText)findViewById(R.id.textViewZip);
        emailEdit = (FontEditText)findViewById(R.id.editTextEmail);
        saveButton = (FontButton)findViewById(R.id.buttonSave);
        cardInfoButton = (FontButton)findViewById(R.id.buttonCardInfo);

        firstNameEdit.setText(firstName);
        lastNameEdit.setText(lastName);
        zipEdit.setText(zip);
        emailEdit.setText(email);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input of only spaces counts as blank, and the trimmed text
                // is what gets stored.
                firstName = firstNameEdit.getText().toString().trim();
                lastName = lastNameEdit.getText().toString().trim();
                zip = zipEdit.getText().toString().trim();
                email = emailEdit.getText().toString().trim();
                // Checks run in order: first name, last name, zip, email present, email format,
                // zip length. Only the first failure is reported, so with a blank last name and a
                // bad email the user sees only the last-name message.
                if(!firstName.equals("")) {
                    if(!lastName.equals("")){
                        if(!zip.equals("")) {
                            if(!email.equals("")) {
                                if(isValidEmail(email)) {
                                    // The test is on length alone: 02108 passes, while 0210 or
                                    // 021080 show the invalid-zip toast.
                                    if(zip.length() == 5) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("first_name", firstName);
                                        editor.putString("last_name", lastName);
                                        editor.putString("zip", zip);
                                        editor.putString("email", email);
                                        // commit writes synchronously and returns whether the
                                        // write succeeded, which decides which toast is shown.
                                        if(editor.commit()) {
                                            Toast.makeText(Billing.this, "Saved successfully", Toast.LENGTH_SHORT).show(); }
                                        else {
                                            Toast.makeText(Billing.this, "Info could not be saved", Toast.LENGTH_SHORT).show(); }
                                    } else {
                                        Toast.makeText(Billing.this, "Zip is not valid", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(Billing.this, "Email address entered is not valid", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(Billing.this, "Email cannot be blank", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(Billing.this, "Zip cannot be blank", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(Billing.this, "Last name cannot be blank", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Billing.this, "First name cannot be blank", Toast.LENGTH_SHORT).show();
                }
            }
        });


        cardInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same checks as the save button but writes nothing to preferences, so
                // edited values go forward without being stored.
                firstName = firstNameEdit.getText().toString().trim();
                lastName = lastNameEdit.getText().toString().trim();
                zip = zipEdit.getText().toString().trim();
                email = emailEdit.getText().toString().trim();
                if(!firstName.equals("")) {
                    if(!lastName.equals("")){
                        if(!zip.equals("")) {
                            if(!email.equals("")) {
                                if(isValidEmail(email)) {
                                    if (zip.length() == 5) {
                                        // The bundle holds the seven pass-through values plus
                                        // first name, last name and zip; the email is checked but
                                        // not included.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ticket_number", ticketNumber);
                                        bundle.putString("client_code", clientCode);
                                        bundle.putString("city", city);
                                        bundle.putString("amount", amount);
                                        bundle.putString("convenience", convenience);
                                        bundle.putString("minFee", minFee);
                                        bundle.putString("total", total);
                                        bundle.putString("first_name", firstName);
                                        bundle.putString("last_name", lastName);
                                        bundle.putString("zip", zip);
                                        Intent cardInfoIntent = new Intent(Billing.this, CardInfo.class);
                                        cardInfoIntent.putExtras(bundle);
                                        // Billing is not finished here, so going back from
                                        // CardInfo returns to this screen.
                                        startActivity(cardInfoIntent);
                                    } else {
                                        Toast.makeText(Billing.this, "Zip is not valid.", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(Billing.this, "Email address entered is not valid", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(Billing.this, "Email cannot be blank", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(Billing.this, "Zip cannot be blank", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(Billing.this, "Last name cannot be blank", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Billing.this, "First name cannot be blank", Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Writes the same keys onCreate reads, so after recreation the saved bundle supplies them
        // instead of the intent extras. The four input values are not written here.
        savedState.putString("ticket_number", ticketNumber);
        savedState.putString("client_code", clientCode);
        savedState.putString("city", city);
        savedState.putString("amount", amount);
        savedState.putString("total", total);
        savedState.putString("convenience", convenience);
        savedState.putString("minFee", minFee);
        // The superclass call lets the framework add its own view state to the same bundle.
        super.onSaveInstanceState(savedState);
    }



}
