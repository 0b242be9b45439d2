package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

    /**
     * Rotates an inquiry screen while its search runs: the old search's dialog closes at once, and
     * only the new screen's result, the dialog with this title, shows.
     */
    protected <T extends Activity> void rotateDuringSearch(Class<T> screen, String number, String title) {
        ActivityController<T> c = Robolectric.buildActivity(screen,
                new Intent().putExtra("ticket_number", number).putExtra("client_code", "10")).setup();
        Dialog searching = ShadowDialog.getLatestDialog();
        c.recreate();
        assertFalse(searching.isShowing());
        runTasks();
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) showing++;
        assertEquals(1, showing);
        assertNotNull(showingDialog(title));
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
