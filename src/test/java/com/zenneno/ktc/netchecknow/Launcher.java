/*
 * Runs the app once against a scripted phone: it fills the fake modem through Phone, starts
 * MainActivity as the home screen would, walks through the permission flow, then dumps the main
 * screen's text fields and a screenshot. The native graphics mode and the screen qualifiers let
 * the decor view be laid out and drawn to real pixels at a fixed size.
 */
package com.zenneno.ktc.netchecknow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part as a phone would. It launches the app from the launcher intent,
 * grants location permission when the app asks, reports the cell given as
 * -Dcell=CODE,EARFCN,CI,DBM (or -Dcell=none), prints what the main screen shows and writes
 * target/main-screen.png. Run by the README's start command; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // Fields are MCC+MNC, EARFCN, cell id and RSRP. Fewer than four fields throw
        // ArrayIndexOutOfBoundsException, and a non-numeric number throws NumberFormatException.
        String cell = System.getProperty("cell", "44011,1500,74565,-95");
        if (cell.equals("none")) {
            // One SIM slot whose cell list is empty.
            Phone.report();
        } else {
            String[] f = cell.split(",");
            // No short operator name is given, so the app names the operator itself.
            Phone.report(Phone.lte(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), null));
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        // The app asks for location permission; the user allows it.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the app's explanation dialog triggers the system request, and
        // idling lets that request be recorded.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not answer a permission request by itself. The test grants exactly what
        // was asked and calls the result callback with GRANTED, as a user's Allow would.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("---- main screen ----");
        for (int id : new int[] { R.id.txtOperator, R.id.txtOperatorState, R.id.txtMMCMNCLbl, R.id.txtMMCMNCVal,
                R.id.txtBandLbl, R.id.txtBandVal, R.id.txtSigStrength, R.id.txtCellInfoLbl, R.id.txtCellInfoVal,
                R.id.txtSigInfoLbl, R.id.txtSigInfoVal, R.id.txtSigInfoVal2, R.id.txtServiceLbl, R.id.txtServiceState }) {
            TextView view = activity.findViewById(id);
            // Multi-line values are joined with " | " so each field prints on one line.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText().toString().replace("\n", " | "));
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the @Config qualifiers, and
        // captures the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
