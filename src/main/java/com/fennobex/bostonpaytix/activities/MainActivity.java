/*
 * Hosts the app's two-tab home screen: ticket entry at position 0 and settings at position 1, with
 * icon views in place of tab titles. Before building the tabs, onCreate probes for an su binary.
 * If it finds one, it shows a dialog that cannot be cancelled, and dismissing it closes every
 * activity in the task and ends the process. The tab setup still runs underneath, because showing
 * the dialog does not block onCreate.
 */
package com.fennobex.bostonpaytix.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fennobex.bostonpaytix.R;
import com.fennobex.bostonpaytix.custom_view.CustomViewPager;

import app.fragments.SettingsFragment;
import app.fragments.TicketEntryFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	
	CustomViewPager viewPager;
	TabLayout tabLayout;

	/**
	 * Returns true as soon as the command starts, whatever it prints or how it exits. The process
	 * is destroyed straight away, and any exception, such as a missing executable, yields false.
	 */
	private boolean canRunCommand(String command) {
		boolean retval = false;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			retval = true;
		} catch (Exception ignored) {
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		return retval;
	}

	private boolean isRooted() {
		// The file probe runs first, so the command is only tried when no su file is found in the
		// listed directories.
		boolean retval = hasBinaryInPaths("su") || canRunCommand("su");
		return retval;
	}

	private boolean hasBinaryInPaths(String binaryName) {
		// Stops at the first directory that holds the named file; only existence is tested, not
		// whether the file can be executed.
		String[] paths = new String[]{"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
				"/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
		for (String pathTemplate : paths) {
			String filePath = pathTemplate + binaryName;
			File file = new File(filePath);
			boolean exists = file.exists();
			if (exists)
				return true;
		}
		return false;
	}

	private void setupViewPager(ViewPager viewPager) {
		// Pages take positions in the order they are added, which the getTabAt(0) and getTabAt(1)
		// calls in onCreate rely on. Titles are empty because each tab shows an icon view instead.
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(new TicketEntryFragment(), "");
		adapter.addFragment(new SettingsFragment(), "");
		viewPager.setAdapter(adapter);
	}

	private void showRootDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so Back or an outside touch cannot close it. Only the OK button
		// dismisses it, and that triggers the dismiss listener.
		builder.setCancelable(false);
		builder.setTitle("Root Detected");
		builder.setMessage("Root has been detected on this device. As this is deemed a security risk, you cannot run " +
				"this application on this device.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// finishAffinity closes this activity and those below it in the task, and
				// System.exit then ends the process.
				finishAffinity();
				System.exit(0);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_main);

		if (isRooted())
			showRootDialog();

		viewPager = findViewById(R.id.viewpagerMain);
		tabLayout = findViewById(R.id.tabsMain);

		setupViewPager(viewPager);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setupWithViewPager(viewPager);
		
		ImageView ticketPaymentIcon = (ImageView) LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_custom_payment, null);
		ImageView settingsIcon = (ImageView) LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_custom_settings, null);
		// getTabAt returns a tab only after setupWithViewPager has created one per adapter page;
		// here the adapter has exactly two.
		tabLayout.getTabAt(0).setCustomView(ticketPaymentIcon);
		tabLayout.getTabAt(1).setCustomView(settingsIcon);
		
		// false switches to the first page without a scroll animation.
		viewPager.setCurrentItem(0, false);
		
	}

	/**
	 * Keeps fragments and titles in parallel lists, so the same index gives a page's fragment and
	 * its title. Pages must be added before the adapter is set on the pager.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		public void addFragment (Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}
	}
}
