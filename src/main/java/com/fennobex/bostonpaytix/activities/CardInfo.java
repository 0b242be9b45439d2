/*
 * Collects a card number, security code and expiry date for a ticket payment and passes them,
 * along with the ticket, payer and amount details received from the launching intent, to
 * PaymentConfirmation. onCreate restores or reads those details, shows card brand icons chosen
 * from the city string, and wires two listeners. A bottom-docked dialog with month and year
 * pickers fills the month, year and shortYear fields. A process button then checks the inputs in a
 * fixed order and either starts the next activity or shows one toast. The process handler relies
 * on the date dialog having run first, because month and year start out null.
 */
package com.fennobex.bostonpaytix.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fennobex.bostonpaytix.R;
import com.scopely.fontain.views.FontButton;
import com.scopely.fontain.views.FontEditText;
import com.scopely.fontain.views.FontTextView;

import java.util.Calendar;

import store.PaymentStore;

public class CardInfo extends AppCompatActivity {

	/**
	 * Brand icons; only the Amex and Discover visibilities change per city, so the MasterCard and
	 * Visa icons keep whatever the layout sets.
	 */
	ImageView masterCardIcon, visaIcon, amexIcon, discoverIcon;
	FontEditText cardNumberField, securityCodeField;
	FontTextView monthText, yearText;
	FontButton processButton;
	LinearLayout dateLayout;
	
	/**
	 * month holds the zero-padded picked month, year the four-digit year, and shortYear the year
	 * modulo 100. All three are set together by the date dialog's select button.
	 */
	String ticketNumber, clientCode, city, amount, total, convenience, firstName, lastName, zip, cardNumber, securityCode, 
			month, year, shortYear, minFee;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view
		// while card data is on screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE); 
		setContentView(R.layout.activity_card_info);
		
		// A recreated activity reads the values it saved itself. A fresh launch reads them from
		// the intent extras. Neither source holds the expiry date, so after recreation month and
		// year are null until the dialog is used again.
		if(savedInstanceState != null){
			ticketNumber = savedInstanceState.getString("ticket_number");
			clientCode = savedInstanceState.getString("client_code");
			city = savedInstanceState.getString("city");
			amount = savedInstanceState.getString("amount");
			total = savedInstanceState.getString("total");
			convenience = savedInstanceState.getString("convenience");
			firstName = savedInstanceState.getString("first_name");
			lastName = savedInstanceState.getString("last_name");
			zip = savedInstanceState.getString("zip");
			minFee = savedInstanceState.getString("minFee");
		}else{
			Bundle paymentDataBundle = getIntent().getExtras();
			// With no extras every field stays null, including city, which the brand selection
			// below calls equals on.
			if(paymentDataBundle != null){
				ticketNumber = paymentDataBundle.getString("ticket_number");
				clientCode = paymentDataBundle.getString("client_code");
				city = paymentDataBundle.getString("city");
				amount = paymentDataBundle.getString("amount");
				firstName = paymentDataBundle.getString("first_name");
				lastName = paymentDataBundle.getString("last_name");
				zip = paymentDataBundle.getString("zip");
				total = paymentDataBundle.getString("total");
				convenience = paymentDataBundle.getString("convenience");
				minFee = paymentDataBundle.getString("minFee");
			}
		}

		if(getSupportActionBar() != null)
			getSupportActionBar().setTitle("CARD INFO");

		masterCardIcon = findViewById(R.id.imageViewMasterCard);
		visaIcon = findViewById(R.id.imageViewVisa);
		amexIcon = findViewById(R.id.imageViewAmex);
		discoverIcon = findViewById(R.id.imageViewDiscover);
		cardNumberField = findViewById(R.id.editTextCardNumber);
		securityCodeField = findViewById(R.id.editTextCC);
		dateLayout = findViewById(R.id.linearLayoutDate);
		monthText = findViewById(R.id.textViewMonth);
		yearText = findViewById(R.id.textViewYear);
		processButton = findViewById(R.id.buttonProcess);
		
		new PaymentStore();
		
		// Show the card brands accepted in this city
		if(city.equals("Berkeley, CA") || city.equals("Oakland, CA") || city.equals("Dallas, TX") || city.equals("Indianapolis, IN") || city.equals("West Hollywood, CA")){
			// Each branch sets both optional icons explicitly. INVISIBLE keeps the icon's space in
			// the layout, so the remaining icons don't shift.
			amexIcon.setVisibility(View.VISIBLE);
			discoverIcon.setVisibility(View.INVISIBLE);
		}else if(city.equals("Cleveland, OH") || city.equals("Columbus, OH") || city.equals("Washington, DC") || city.equals("Waltham, MA") || city.equals("Somerville, MA")){
			discoverIcon.setVisibility(View.VISIBLE);
			amexIcon.setVisibility(View.INVISIBLE);
		}else if(city.equals("Philadelphia, PA") || city.equals("San Francisco, CA") || city.equals("St. Louis, MO") || city.equals("LA Sheriff, CA")){
			amexIcon.setVisibility(View.VISIBLE);
			discoverIcon.setVisibility(View.VISIBLE);
		}else{
			amexIcon.setVisibility(View.INVISIBLE);
			discoverIcon.setVisibility(View.INVISIBLE);
		}
			

		// Builds a new dialog on every tap, so picker state is not kept between openings; it
		// always starts from the current month and year.
		dateLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(CardInfo.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.bottom_sheet_card_date);
				dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Full width, wrapped height and bottom gravity make the plain Dialog sit like a
				// bottom sheet.
				dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
				final NumberPicker monthPicker = dialog.findViewById(R.id.numberPickerMonth), yearPicker = dialog.findViewById(R.id.numberPickerYear);
				final Button selectButton = dialog.findViewById(R.id.buttonSelectDate), cancelButton = dialog.findViewById(R.id.buttonCancel);
				final FontTextView monthDialogText = dialog.findViewById(R.id.textViewMonthDialog), yearDialogText = dialog.findViewById(R.id.textViewYearDialog);
				
				final Calendar calendar = Calendar.getInstance();
				
				monthPicker.setMinValue(1);
				monthPicker.setMaxValue(12);
				
				// Offers expiry years from the current year through 25 years ahead, so a past year
				// can't be picked.
				yearPicker.setMinValue(calendar.get(Calendar.YEAR));
				yearPicker.setMaxValue(calendar.get(Calendar.YEAR) + 25);
				
				// Maps the zero-based Calendar.MONTH to the picker's 1 to 12 range; for example,
				// MONTH 4 (May) selects 5. The year picker needs no set call because it starts at
				// its minimum, the current year.
				if(calendar.get(Calendar.MONTH) == 0)
					monthPicker.setValue(1);
				else if(calendar.get(Calendar.MONTH) == 1)
					monthPicker.setValue(2);
				else if(calendar.get(Calendar.MONTH) == 2)
					monthPicker.setValue(3);
				else if(calendar.get(Calendar.MONTH) == 3)
					monthPicker.setValue(4);
				else if(calendar.get(Calendar.MONTH) == 4)
					monthPicker.setValue(5);
				else if(calendar.get(Calendar.MONTH) == 5)
					monthPicker.setValue(6);
				else if(calendar.get(Calendar.MONTH) == 6)
					monthPicker.setValue(7);
				else if(calendar.get(Calendar.MONTH) == 7)
					monthPicker.setValue(8);
				else if(calendar.get(Calendar.MONTH) == 8)
					monthPicker.setValue(9);
				else if(calendar.get(Calendar.MONTH) == 9)
					monthPicker.setValue(10);
				else if(calendar.get(Calendar.MONTH) == 10)
					monthPicker.setValue(11);
				else if(calendar.get(Calendar.MONTH) == 11)
					monthPicker.setValue(12);
				
				// Fills the dialog labels up front because the change listeners below only fire
				// once a picker value changes.
				monthDialogText.setText(String.valueOf(monthPicker.getValue()));
				yearDialogText.setText(String.valueOf(yearPicker.getValue()));
				
				monthPicker.setOnValueChangedListener(new OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
						monthDialogText.setText(String.valueOf(newValue));
					}
				});

				yearPicker.setOnValueChangedListener(new OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
						yearDialogText.setText(String.valueOf(newValue));
					}
				});
							
				selectButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Pads to two digits, so picker value 7 becomes "07". For year 2031, year
						// is "2031" and shortYear is "31".
						month =  String.format("%02d", monthPicker.getValue());
						
						year = String.valueOf(yearPicker.getValue());
						
						shortYear = String.valueOf(yearPicker.getValue() % 100);
						
						// The screen shows the full four-digit year, while only shortYear is sent
						// onward.
						monthText.setText(month);
						yearText.setText(year);
						dialog.dismiss();
					}
				});

				// Cancelling leaves any previously selected month and year untouched.
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				dialog.show();
						
			}
		});
			
		
		processButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Trimmed so that surrounding spaces count neither as input nor toward the length
				// limits.
				cardNumber = cardNumberField.getText().toString().trim();
				securityCode = securityCodeField.getText().toString().trim();
				
				// No expiry date picked yet
				if(month == null || CardInfo.this.year == null){
					Toast.makeText(CardInfo.this, "Invalid month", Toast.LENGTH_SHORT).show();
					return;
				}
				
				int monthInt = Integer.valueOf(month);
				// The local year hides the field of the same name, which is why the field is
				// reached through CardInfo.this.
				int year = Integer.valueOf(CardInfo.this.year);
				
				Calendar cal = Calendar.getInstance();
				int nowYear = cal.get(Calendar.YEAR);
				// nowMonth is zero-based (January is 0), while monthInt is 1 to 12.
				int nowMonth = cal.get(Calendar.MONTH);
				
				String message = "";
				
				// Any month passes in a later year. In the current year the picked month must
				// exceed the zero-based nowMonth. In March, nowMonth is 2, so 03 passes (3 > 2)
				// and 02 fails.
				if(((year == nowYear && monthInt > nowMonth) || (year > nowYear && monthInt >= nowMonth) || (year > nowYear && monthInt <= nowMonth))){
					// The checks run in order and the first failing one picks the toast text. An
					// empty card number is reported before a missing security code, and so on.
					if(!cardNumber.equals("")){
						if(!securityCode.equals("")){
							if(month != null && !month.equals("")){
								// shortYear is assigned in the same click as month and year, so it
								// is non-null once the null check above has passed.
								if(!shortYear.equals("")){
									// Accepts 15 to 17 characters inclusive: 16 passes, 14 and 18
									// fail. Only the length is checked, not the characters.
									if(!(cardNumber.length() < 15 || cardNumber.length() > 17)){
										// Security code must be 3 or 4 characters long.
										if(!(securityCode.length() < 3 || securityCode.length() > 4)){
											Bundle paymentBundle = new Bundle();
											paymentBundle.putString("ticket_number", ticketNumber);
											paymentBundle.putString("client_code", clientCode);
											paymentBundle.putString("city", city);
											paymentBundle.putString("amount", amount);
											paymentBundle.putString("total", total);
											paymentBundle.putString("first_name", firstName);
											paymentBundle.putString("last_name", lastName);
											paymentBundle.putString("zip", zip);
											paymentBundle.putString("card", cardNumber);
											paymentBundle.putString("security", securityCode);
											paymentBundle.putString("month", month);
											// The "year" key carries the two-digit shortYear, not
											// the four-digit year shown on screen.
											paymentBundle.putString("year", shortYear);
											paymentBundle.putString("convenience", convenience);
											paymentBundle.putString("minFee", minFee);
											
											Intent intent = new Intent(CardInfo.this, PaymentConfirmation.class);
											
											intent.putExtras(paymentBundle);
											
											startActivity(intent);
											// Returning here skips the error toast below.
											return;
										}else{
											message = "Invalid security code";
										}
									}else{
										message = "Invalid card number";
									}
								}else{
									message = "Invalid year";
								}
							}else{
								message = "Invalid month";
							}
						}else{
							message = "Security code not entered";
						}
					}else{
						message = "Card number not entered";
					}
				}else{
					message = "Enter future Month for the current Year";
				}
				
				// Exactly one toast per failed attempt, carrying whichever message the checks set.
				Toast.makeText(CardInfo.this, message, Toast.LENGTH_SHORT).show();	
			}
		});
		
	}
	
	//Save the variables so they aren't lost
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Writes the keys onCreate reads back. The card number, security code and picked date are
		// not saved.
		outState.putString("ticket_number", ticketNumber);
		outState.putString("client_code", clientCode);
		outState.putString("city", city);
		outState.putString("amount", amount);
		outState.putString("total", total);
		outState.putString("convenience", convenience);
		outState.putString("minFee", minFee);
        outState.putString("first_name", firstName);
        outState.putString("last_name", lastName);
        outState.putString("zip", zip);
        
		super.onSaveInstanceState(outState);
	}
}
