/*
 * Shows an About screen that writes the app's version name into one text view and makes three
 * others open web pages. Each tap on one of those three builds a new full-screen dialog with no
 * title from the same layout, loads a fixed page into its WebView and wires a close button. The
 * three handlers differ only in the page they load. They share no state beyond the views set up in
 * onCreate.
 */
package com.fennobex.bostonpaytix.activities;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.fennobex.bostonpaytix.R;
import com.scopely.fontain.views.FontButton;
import com.scopely.fontain.views.FontTextView;

public class AboutPayTix extends AppCompatActivity {
    /**
     * View references are only valid after setContentView, which is why they are looked up after
     * the layout is set in onCreate.
     */
    FontTextView aboutPayTixText, termsText, privacyText, versionText;
    /**
     * Filled from the package manager in onCreate; stays null if that lookup throws.
     */
    String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window's content out of screenshots and the recent-apps
        // thumbnail; it is set before the content so no frame is shown without it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_about_pay_tix);

        try {
            // Looking up this app's own package with flags 0 returns basic package info, which
            // includes versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {   }

        // The action bar depends on the theme and may be absent, so it is checked before the up
        // arrow and title are set.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("ABOUT");
        }

        aboutPayTixText = (FontTextView)findViewById(R.id.textViewAboutPayTix);
        termsText = (FontTextView)findViewById(R.id.textViewTerms);
        privacyText = (FontTextView)findViewById(R.id.textViewPrivacy);
        versionText = (FontTextView)findViewById(R.id.textViewVersion);
        // Shows whatever onCreate got from the package lookup; if that lookup threw, the value
        // passed here is null.
        versionText.setText(versionName);

        aboutPayTixText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(AboutPayTix.this);
                // requestWindowFeature must come before setContentView; the platform rejects
                // feature requests once content has been added.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about);
                // The size is set after setContentView so the dialog window fills the screen in
                // both directions instead of wrapping the WebView.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                WebView webViewAbout = (WebView)dialog.findViewById(R.id.webViewAbout);
                FontButton buttonClose = (FontButton )dialog.findViewById(R.id.buttonClose);
                webViewAbout.loadUrl("https://workflow.example/wkflowWeb/paytixdescription.jsp");
                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener captures this tap's final dialog, so it closes only the
                        // dialog it was created with.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog setup as the About handler; only the loaded page differs.
                final Dialog dialog = new Dialog(AboutPayTix.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                WebView webViewAbout = (WebView)dialog.findViewById(R.id.webViewAbout);
                Button buttonClose = (Button)dialog.findViewById(R.id.buttonClose);
                webViewAbout.loadUrl("https://workflow.example/wkflowWeb/paytixeulav8.jsp");
                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog setup again, loading the privacy page.
                final Dialog dialog = new Dialog(AboutPayTix.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                WebView webViewAbout = (WebView)dialog.findViewById(R.id.webViewAbout);
                Button buttonClose = (Button)dialog.findViewById(R.id.buttonClose);
                webViewAbout.loadUrl("https://workflow.example/wkflowWeb/paytixprivacypolicyv5.jsp");
                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
}
