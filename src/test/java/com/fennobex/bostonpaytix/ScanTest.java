/*
 * Covers the scan button on the main screen for both camera permission outcomes. With the
 * permission granted, the main screen starts the scanner for a result. The scanner decodes preview
 * frames built by the Aztec reader test helper and returns the first number it reads, and that
 * result is fed back to fill the ticket field. Without the permission, the main screen asks for
 * it, and a refusal ends in a toast with no scanner started.
 */
package com.fennobex.bostonpaytix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.fennobex.bostonpaytix.activities.MainActivity;
import com.fennobex.bostonpaytix.activities.ScanTicket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends AppHarness {

    private MainActivity clickScan() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runTasks();
        main.findViewById(R.id.buttonScan).performClick();
        return main;
    }

    @Test
    public void scannedNumberFillsTicketField() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = clickScan();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanTicket.class.getName(), scan.intent.getComponent().getClassName());
        // Only the low 16 bits hold the request code given by the screen; the scan request is 1
        // and the permission request 2.
        assertEquals(1, scan.requestCode & 0xffff);

        ScanTicket scanner = Robolectric.buildActivity(ScanTicket.class, scan.intent).setup().get();
        // The scanner's private camera field is read so that frames can be pushed through its
        // preview callback at the preview size it chose.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame with no code leaves the scanner running. Only a readable frame finishes it, with
        // RESULT_OK and the number under result.
        shadowOf(camera).invokePreviewCallback(AztecReaderTest.frame(null, size.width, size.height));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(AztecReaderTest.frame("5551234567", size.width, size.height));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("5551234567", shadowOf(scanner).getResultIntent().getStringExtra("result"));

        // The main screen receives the scanner's result as if the system had returned it.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        runTasks();
        assertEquals("5551234567", ((TextView) main.findViewById(R.id.editTextTicketNumber)).getText().toString());
    }

    @Test
    public void deniedCameraPermissionShowsToast() {
        MainActivity main = clickScan();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(2, request.requestCode & 0xffff);
        // Robolectric records the permission request as a started activity with this action.
        // Taking it here means the later null check sees that nothing else was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial shows the toast and starts no scanner.
        assertEquals("You have denied permission for this functionality", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
