/*
 * Lets the user enter and store a contact email address in the app's private shared preferences.
 * onCreate prefills the field from the stored value. The save action in the options menu checks
 * the address and commits it, then returns to MainActivity. Each failure only shows a toast and
 * keeps the screen open.
 */
package com.fennobex.bostonpaytix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fennobex.bostonpaytix.R;
import com.scopely.fontain.views.FontEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactInfo extends AppCompatActivity {

    FontEditText emailField;

    private String email;
    private SharedPreferences prefs;

    public static boolean isValidEmail(String email) {
        String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_contact_info);

        // An empty default marks the case where no email has been stored yet.
        prefs = getSharedPreferences("com.fennobex.bostonpaytix", Context.MODE_PRIVATE);
        email = prefs.getString("email", "");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("CONTACT INFO");
        }

        emailField = findViewById(R.id.editTextEmail);

        // Shows a hint when nothing is stored, otherwise puts the stored address in the field for
        // editing.
        if (email.equals(""))
            emailField.setHint("Enter your email address");
        else
            emailField.setText(email);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_save_email) {
            String msg;

            // The trimmed text replaces the field value, so a save attempt changes email even when
            // it is later rejected.
            email = emailField.getText().toString().trim();
            if (!email.equals("")) {
                if (isValidEmail(email)) {
                    Intent intent;

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("email", email);
                    // commit writes synchronously and returns whether it succeeded, which lets a
                    // failed write be reported to the user.
                    if (editor.commit()) {
                        msg = "Contact info saved";

                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                        // Starts MainActivity and finishes this screen, so Back does not return to
                        // the form.
                        intent = new Intent(ContactInfo.this, MainActivity.class);

                        startActivity(intent);
                        finish();

                        return true;
                    } else
                        msg = "There was an error saving your contact information";
                } else
                    msg = "Email address entered is not valid";
            } else
                msg = "Enter an email address to save";

            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

            // Returns true so the menu click counts as handled even when the save failed.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
