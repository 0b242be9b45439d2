/*
 * Builds the settings screen and wires four rows. The support row opens an email chooser prefilled
 * with the saved city and the app version. The about, contact info and ticket list rows each start
 * their own activity. The preferred city is read once from the app's private preferences when the
 * view is created, so a city saved later shows in the subject only after the view is rebuilt.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.fennobex.bostonpaytix.R;
import com.fennobex.bostonpaytix.activities.AboutPayTix;
import com.fennobex.bostonpaytix.activities.ContactInfo;
import com.fennobex.bostonpaytix.activities.TicketList;

public class SettingsFragment extends Fragment {
	
	LinearLayout supportLayout, aboutLayout, contactLayout, ticketListLayout;

	SharedPreferences prefs;
	String preferredCity;
	/**
	 * This stays null until the support row is tapped and the package lookup succeeds. While it is
	 * null, string concatenation writes "null" into the email body.
	 */
	String appVersion;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		
		prefs = this.getActivity().getSharedPreferences("com.fennobex.bostonpaytix", Context.MODE_PRIVATE);
    	// The default here is empty, unlike the "Boston, MA" default on the entry screen. With no
    	// saved city, the subject becomes " PayTix App Support" with a leading space.
    	preferredCity = prefs.getString("preferred_city", "");
    	
		supportLayout = (LinearLayout)view.findViewById(R.id.linearLayoutSupport);
		aboutLayout = (LinearLayout)view.findViewById(R.id.linearLayoutAbout);
		contactLayout = (LinearLayout)view.findViewById(R.id.linearLayoutContactInfo);
		ticketListLayout = (LinearLayout)view.findViewById(R.id.linearLayoutTicketList);
		
		supportLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Flags of 0 request no extra package details; only versionName is read. Any
					// lookup failure is swallowed, and the email is still sent.
					PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			        appVersion = pInfo.versionName;
				} catch (Exception e) { }
				
				Intent intent = new Intent(Intent.ACTION_SEND);
			    String[] recipient = { "support@helpdesk.example" };
			    intent.putExtra(Intent.EXTRA_EMAIL, recipient);
			    intent.putExtra(Intent.EXTRA_SUBJECT, preferredCity + " PayTix App Support");
			    intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n*** Please state the nature of the problem and the ticket number if available now ***"+ "\n" + "Boston PayTix Version: " + appVersion);
			    // The "message/rfc822" type limits the chooser to apps that handle email messages.
			    intent.setType("message/rfc822");
			    // Wrapping the intent in a chooser shows the app picker on every tap instead of
			    // reusing a default app.
			    startActivity(Intent.createChooser(intent, "Choose an Email client :"));   		
			}
		});
		
		aboutLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutPayTix.class);
				startActivity(intent);
			}		
		});
		
		contactLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ContactInfo.class);
				startActivity(intent);
			}	
		});
		
		ticketListLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TicketList.class);
				startActivity(intent);
			}
			
		});
		
		return view;
	}

}
