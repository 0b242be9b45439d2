/*
 * Runs the ticket lookup screen. A background task fetches active cities into a spinner and maps
 * each city name to its client code; if the fetch fails, a bundled list is used instead. The
 * ticket number is typed or scanned, and scanning first checks camera permission on Android M and
 * later. Submitting checks the city, the network and the ticket length, saves the preferred city,
 * and then opens the inquiry screen with the ticket, city and client code. The dialog and task
 * fields are created for each view and ended in onDestroyView.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.payment.ActiveClientsFetcher;
import cities.CityCodeResolver;

import com.fennobex.bostonpaytix.R;
import com.fennobex.bostonpaytix.activities.ScanTicket;
import com.fennobex.bostonpaytix.activities.TicketInquiry;
import com.scopely.fontain.views.FontButton;
import com.scopely.fontain.views.FontEditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketEntryFragment extends Fragment  {

	FontButton submitButton;
	FontButton scanButton;
	FontEditText ticketNumberField;
	Spinner citySpinner;
	private String ticketNumber;
	private String clientCode;
	private String cityName;
	private ProgressDialog progressDialog;
	private CityLoadTask cityLoadTask;
	/**
	 * Only onPostExecute fills this, from the fetched JSON. It stays empty when the bundled list
	 * is used, so submit then resolves codes through CityCodeResolver.
	 */
	private HashMap<String, String> cityCodes = new HashMap<String, String>();
	private SharedPreferences prefs;
	
	/**
	 * This is read in onCreateView and used by onPostExecute to preselect the matching spinner
	 * entry.
	 */
	String savedCity;
	
	private boolean hasCameraPermission() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}
	
	/**
	 * Nothing happens when no view has focus, because the window token comes from the focused
	 * view.
	 */
	public static void hideKeyboard(Activity activity) {

	    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

	    View currentFocusedView = activity.getCurrentFocus();

	    if (currentFocusedView != null) {

	        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);

	    }

	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Both checks are needed, since getActiveNetworkInfo returns null when there is no active
	    // network.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	private void requestCameraPermission() {
		// 2: camera permission request code
		requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
	}
   
	/**
	 * Walks the view tree depth first. Every view that is not an EditText gets the listener,
	 * including ViewGroups, so touching anywhere outside a text field dismisses the keyboard.
	 */
	public void attachHideKeyboardListeners(View view){
		if(!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// If we click somewhere that isn't an edit text - dismiss keyboard
					hideKeyboard(getActivity());
					// Returning false leaves the touch unconsumed, so buttons and other views
					// still receive it.
					return false;
				}
			});
         }

         if(view instanceof ViewGroup) {
             for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                 View innerView = ((ViewGroup) view).getChildAt(i);
                 attachHideKeyboardListeners(innerView);
            }
         }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// 1: scan request code
	if (requestCode == 1) {
		if(resultCode == Activity.RESULT_OK){
	        // This reads the extra named "result". The field shown is overwritten again from the
	        // text box when submit is pressed.
	        String result = data.getStringExtra("result");
	        ticketNumber = result;
	        ticketNumberField.setText(result);
	    }
	}
}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ticket_entry, container, false);
		// Only the subtree under layout_entry gets the keyboard-dismissing touch listeners.
		attachHideKeyboardListeners(view.findViewById(R.id.layout_entry));
		citySpinner = (Spinner)view.findViewById(R.id.spinnerCity);
		ticketNumberField = (FontEditText)view.findViewById(R.id.editTextTicketNumber);
		scanButton = (FontButton)view.findViewById(R.id.buttonScan);
		submitButton = (FontButton)view.findViewById(R.id.buttonSubmit);

		prefs = this.getActivity().getSharedPreferences("com.fennobex.bostonpaytix", Context.MODE_PRIVATE);
		savedCity = prefs.getString("preferred_city", "Boston, MA");

		scanButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Before Android M, camera permission is granted at install time, so scanning
				// starts directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (hasCameraPermission()) {
						intent = new Intent(getActivity(), ScanTicket.class);
					} else {
						// The scan is not started here. If the user grants access,
						// onRequestPermissionsResult launches it with request code 1.
						requestCameraPermission();
						return;
					}
				} else {
					intent = new Intent(getActivity(), ScanTicket.class);
				}
				startActivityForResult(intent, 1);
			}
		});
		
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String errorMsg = "";
				ticketNumber = ticketNumberField.getText().toString().trim();
				cityName = citySpinner.getSelectedItem().toString().trim();
				// "Select City" is the placeholder that onPostExecute puts at index 0 of the
				// fetched list, so choosing it is rejected.
				if (!cityName.equals("Select City")) { 
					if (!ticketNumber.equals("")) {
					// The code is looked up by the displayed name. It is null when the bundled
					// list was loaded or the name was never fetched, and then the resolver
					// supplies it.
					clientCode = cityCodes.get(cityName);
					if (clientCode == null) {
						CityCodeResolver cityCodeResolver = new CityCodeResolver();
						clientCode = cityCodeResolver.resolve(cityName);
					}
								SharedPreferences.Editor editor = prefs.edit();
					editor.putString("preferred_city", cityName);
					// The preferred city is saved before the network and length checks, so it
					// persists even if those checks later fail. A false commit stops the
					// submission with "Error occurred".
					boolean commit = editor.commit();
					if (commit) {
						if (isNetworkAvailable()) {
							// The length must be between 7 and 12 characters inclusive. For
							// example, "123456" with 6 characters is rejected, while "1234567" is
							// accepted.
							if (ticketNumber.length() < 7 || ticketNumber.length() > 12) {
								errorMsg = "Invalid ticket number.";
							} else {
								// A new tracker is created on each valid submit and sends one
								// click event labelled "query".
								Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker("UA-XXXXXXXX-X");
								t.setScreenName("ticket entry");
								t.send(new EventBuilder().setCategory("Android").setAction("click").setLabel("query").build());
								Intent intent = new Intent(getActivity(), TicketInquiry.class);
								Bundle extras = new Bundle();
								extras.putString("ticket_number", ticketNumber);
								extras.putString("city_name", cityName);
								extras.putString("client_code", clientCode);
								intent.putExtras(extras);
								startActivity(intent);
								// This return skips the toast. Every other path sets errorMsg and
								// reaches it.
								return;
							} 
						} else {
							errorMsg = "No internet connection available";
						}
					} else {
						errorMsg = "Error occurred";
					}
					} else {
						errorMsg = "Ticket number not entered";
					}
				} else {
					errorMsg = "Select a city"; 
				}
				// One toast shows whichever message the failing branch set.
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
			}	
		});
		
		// Each new view starts its own task, kept in the field so onDestroyView can cancel it.
		cityLoadTask = new CityLoadTask();
		cityLoadTask.execute();
		
		return view;
	}

	// A load still running ends with its view and dialog; the next view starts its own.
	@Override
	public void onDestroyView() {
		// Once a task is cancelled, AsyncTask skips onPostExecute, so the task never touches the
		// destroyed view's spinner. Passing true also interrupts a fetch that is still running.
		cityLoadTask.cancel(true);
		// The dialog exists by now, because execute runs onPreExecute synchronously in
		// onCreateView.
		progressDialog.dismiss();
		super.onDestroyView();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// camera permission request code
			case 2:
				// An empty result array comes from an interrupted request and is treated the same
				// as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startActivityForResult(new Intent(getActivity(), ScanTicket.class), 1);
				} else {
					Toast.makeText(getActivity(), "You have denied permission for this functionality", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	
	/**
	 * Fetches the active-client JSON off the main thread and builds the spinner items from it. Any
	 * failure produces null, which selects the bundled list.
	 */
	private class CityLoadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user, so it stays until onPostExecute or
            // onDestroyView dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Getting cities...");
            progressDialog.show();                    
        }
        
        @Override
        protected String doInBackground(String... params) {
    		ActiveClientsFetcher caf = new ActiveClientsFetcher();
			try {
				// The fetch runs on the background thread; any exception is logged and ends with
				// the null return below.
				return caf.fetchActiveClients();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
            	progressDialog.dismiss();
            }
            ArrayList<String> items = new ArrayList<String>();
            ArrayAdapter adapter;
            // The placeholder sits at index 0, so selection 0 means no city is chosen.
            items.add("Select City");
            if (result != null) {
            	try {
            		// Each key is a client code and each value a city name. For example,
            		// {"BOS":"Boston, MA"} adds the item "Boston, MA" mapped to "BOS". If two keys
            		// share a name, the later key wins in cityCodes.
            		JSONObject json = new JSONObject(result);
            		Iterator iterator = json.keys();
            	    while(iterator.hasNext()){
            	        String key = (String) iterator.next();
            	        String cityName = json.getString(key);
            	        items.add(cityName);
            	        cityCodes.put(cityName, key);
            	    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_city, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                citySpinner.setAdapter(adapter);
                // getPosition returns -1 when the saved city is not in the list, and then the
                // first entry is selected.
                if (adapter.getPosition(savedCity) == -1) {
                	citySpinner.setSelection(0);
                } else {	
		            citySpinner.setSelection(adapter.getPosition(savedCity));
                }
            } else {
            	// In this fallback, cityCodes stays empty, so submit gets every client code from
            	// CityCodeResolver.
            	adapter = ArrayAdapter.createFromResource(getActivity(), R.array.cities, R.layout.spinner_item_city);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                citySpinner.setAdapter(adapter);
                if (adapter.getPosition(savedCity) == -1) {
                	citySpinner.setSelection(0);
                } else {	
		            citySpinner.setSelection(adapter.getPosition(savedCity));
                }
            }
        }
    }

}
