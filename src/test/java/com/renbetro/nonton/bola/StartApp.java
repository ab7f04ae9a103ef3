/*
 * Drives the app from its launcher intent under Robolectric, playing the user and the system
 * around it. screens is a stack of live activities; start prepares the device, opens the launch
 * activity, then calls next until it reports no change or the stack empties. Each call of next
 * moves the stack as Android would, pausing, stopping, restarting and resuming activities, passing
 * results back and answering permission requests. Every change is drawn to a numbered PNG by
 * snapshot and logged.
 */
package com.renbetro.nonton.bola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.ui.auth.KickoffActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as a phone does, with the device's part only: a connected network, the location
 * permission granted when asked, a last known fix, the geocoder's address for it (-Dcountry.name,
 * -Dcountry.code), Remote Config from -Dfirebase.remoteconfig.file, and the sign-in form answered.
 * Prints each screen and writes it to target/screens/. Not a test (surefire runs *Test only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque is the foreground activity; push and peek both work at the head.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final File shots = new File("target/screens");
    /**
     * The last dialog already reported, so newDialog only answers with a later one.
     */
    private Dialog dialog;
    /**
     * step numbers the snapshots; toasts is how many toasts have already been printed.
     */
    private int step, toasts;

    /** A started activity, and the one waiting for its result. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * The screen that started this one for a result, or null when no result is owed.
         */
        final Screen caller;
        final Intent request;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent request) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
        }
    }

    @Test
    public void start() throws Exception {
        shots.mkdirs();
        for (File old : shots.listFiles()) old.delete();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix stamped with the current time and default coordinates, returned as the last
        // known location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        DeviceGeocoder.setAddress(System.getProperty("country.name"), System.getProperty("country.code"));
        System.out.println("application: " + app.getClass().getName() + ", Remote Config file: "
                + System.getProperty("firebase.remoteconfig.file"));

        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        // next returns false once nothing happens within its wait or a dialog appears, which ends
        // the loop.
        boolean moving = true;
        while (moving && !screens.isEmpty()) moving = next();
        if (!screens.isEmpty()) show(top(), "settled");
        else System.out.println("the app has closed");
    }

    /** Waits for the top screen to start another, finish or show a dialog; false when it stays. */
    private boolean next() throws Exception {
        Activity top = top();
        // TestHost.waitUntil idles the main looper between checks and gives up after ten seconds.
        boolean moved = TestHost.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                || top.isFinishing() || newDialog() != null);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (!moved) return false;
        Dialog shown = newDialog();
        if (shown != null) {
            // Recorded so the same dialog is not reported again; the run then stops, since nothing
            // answers it.
            dialog = shown;
            TextView message = shown.findViewById(android.R.id.message);
            snapshot("dialog", shown.getWindow().getDecorView(), message == null ? "" : message.getText());
            return false;
        }
        // This call consumes the started intent, so each one is handled exactly once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
        // The start counts as for-result only when the pending for-result entry is the same intent
        // by filterEquals; that entry is then consumed too, so it cannot match a later start.
        boolean wantsResult = intent != null && forResult != null && forResult.intent.filterEquals(intent);
        if (wantsResult) shadowOf(top).getNextStartedActivityForResult();
        // A permission request shows up as a started intent with this action; it is answered in
        // place rather than opened as a screen.
        if (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] grants = new int[names.length]; // all PERMISSION_GRANTED (0)
            shadowOf(app).grantPermissions(names);
            show(top, "asks for " + String.join(", ", names) + ": granted");
            // Pausing and resuming around the result mirrors the system dialog briefly covering
            // the activity.
            screens.peek().controller.pause();
            shadowOf(top).receiveResult(intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
            screens.peek().controller.resume();
        } else if (intent != null) {
            show(top, "opens " + intent.getComponent().getShortClassName());
            Screen caller = screens.peek();
            // An activity that finished while starting the next one is not paused; it is closed
            // and dropped from the stack once the new one is open.
            if (!top.isFinishing()) caller.controller.pause();
            open(intent, wantsResult ? caller : null);
            if (top.isFinishing()) close(caller);
            else caller.controller.stop();
        } else {
            Screen done = screens.pop();
            show(done.controller.get(), "finishes");
            done.controller.pause();
            if (!screens.isEmpty()) {
                // restart brings the activity below back to started, so it receives any result
                // before it resumes, the order Android uses.
                ActivityController<? extends Activity> back = screens.peek().controller.restart();
                // A result goes back only when the finished screen was started for one by the
                // activity now on top.
                if (done.caller == screens.peek())
                    shadowOf(back.get()).receiveResult(done.request, shadowOf(done.controller.get()).getResultCode(),
                            shadowOf(done.controller.get()).getResultIntent());
                // Skipped when handling the result made that activity finish; the next pass then
                // pops it.
                if (!back.get().isFinishing()) back.resume();
            }
            done.controller.close();
        }
        return true;
    }

    private void open(Intent intent, Screen caller) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create through resume, so the new screen is already in the foreground when
        // pushed.
        screens.push(new Screen(Robolectric.buildActivity(type, intent).setup(), caller, intent));
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-in screen is filled and submitted at once, without waiting for next.
        if (top() instanceof KickoffActivity) signIn((KickoffActivity) top());
    }

    private void close(Screen screen) {
        screens.remove(screen);
        screen.controller.close();
    }

    /** The user's part on the sign-in stand-in: a phone number and the code, then Sign in. */
    private void signIn(KickoffActivity kickoff) throws Exception {
        // The form is taken to be the first child of the content view.
        ViewGroup form = (ViewGroup) ((ViewGroup) kickoff.findViewById(android.R.id.content)).getChildAt(0);
        int field = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            View view = form.getChildAt(i);
            // The first EditText gets the phone number and every later one the code.
            if (view instanceof EditText) ((EditText) view).setText(field++ == 0 ? "+620000000000" : "123456");
        }
        show(kickoff, "sign-in form filled");
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof Button) form.getChildAt(i).performClick();
    }

    private Activity top() {
        return screens.peek().controller.get();
    }

    private Dialog newDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // A dialog counts as new only while it is showing and differs from the one last recorded.
        return latest != null && latest != dialog && latest.isShowing() ? latest : null;
    }

    private void show(Activity activity, String what) throws Exception {
        snapshot(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), what);
    }

    private void snapshot(String name, View view, CharSequence what) throws Exception {
        // The step counter is bumped first and padded to two digits, so a dialog captured as the
        // third step becomes 03-dialog.png and the files sort in order.
        File file = new File(shots, String.format("%02d-%s.png", ++step, name));
        // Bitmap.createBitmap rejects a zero size, so a view not yet laid out still gets a 1x1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("step " + step + ": " + name + " (" + what + ") -> " + file);
    }
}
