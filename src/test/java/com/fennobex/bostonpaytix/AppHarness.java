package com.fennobex.bostonpaytix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import ticketserver.TicketServer;

/**
 * Base of the app's tests: each test gets the ticket server replacement on a free port of this
 * machine, working on its own copy of the data file, and runs the app's AsyncTasks on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected TicketServer server;
    protected Path data;
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void startServer() throws IOException {
        data = Files.createTempFile("tickets", ".txt");
        Files.copy(Paths.get("stubs/ticketserver/tickets.txt"), data, StandardCopyOption.REPLACE_EXISTING);
        server = TicketServer.start(0, data);
        System.setProperty("paytix.server", "http://127.0.0.1:" + server.port() + "/");
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        Files.deleteIfExists(data);
    }

    /** Runs every AsyncTask started so far, and what their results post to the main thread. */
    protected void runTasks() {
        do {
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.hasQueuedTasks());
    }

    /** How many dialogs are showing. */
    protected static int showingDialogs() {
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) showing++;
        return showing;
    }

    /** The alert dialog with this title that is showing, or null. */
    protected static Dialog showingDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && titleView != null && title.contentEquals(titleView.getText())) {
                return dialog;
            }
        }
        return null;
    }
}
