/*
 * Drives a full app start inside Robolectric's simulated Android and records what appears. Each
 * step plays the system or the user, then advances the main looper's clock so posted work runs.
 * The MainActivity controller and its shadow are shared across the steps: the permission prompt,
 * the sign-in result and the service request are all read back from what MainActivity did. The
 * sign-in, permission and service steps only run when MainActivity actually asked for them, so the
 * method follows whichever path the app takes. Output is console lines prefixed "[start]" plus PNG
 * files in target/start, numbered in the order they are taken.
 */
package com.dorvator.floatingcontrol;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.manager.FoldManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.service.FloatingControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: does Android's part of starting the app under Robolectric and no more.
 * Launches the launcher intent, grants what a user grants, signs in on the sign-in stand-in, starts the
 * service that MainActivity asked for, runs the main looper and saves a PNG of each window shown.
 * Run with {@code mvn test -Dtest=AppStart}; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Relative to the working directory of the test run; start creates it with mkdirs.
     */
    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        say("application: " + app.getClass().getName());

        // The user grants the overlay permission in system settings.
        ShadowSettings.setCanDrawOverlays(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launcher intent: " + launch);
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // launcher start would.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Advances the simulated clock by one second, running the main-looper tasks that fall due
        // in that time.
        idle(1);
        save(main.get(), "1-main-activity");

        // The user answers the runtime permission prompt with "allow".
        ShadowActivity shadowMain = shadowOf(main.get());
        ShadowActivity.PermissionsRequest request = shadowMain.getLastRequestedPermission();
        if (request != null) {
            say("permission prompt: " + String.join(", ", request.requestedPermissions));
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission is reported as allowed.
            int[] granted = new int[request.requestedPermissions.length];
            main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            idle(1);
        }

        // The sign-in screen that MainActivity opened for result: the user types an email and presses OK.
        ShadowActivity.IntentForResult signIn = shadowMain.getNextStartedActivityForResult();
        if (signIn != null) {
            say("sign-in screen: " + signIn.intent.getComponent());
            // The sign-in activity class is loaded by the name in the intent, so this step works
            // with whichever screen MainActivity started.
            Activity login = Robolectric.buildActivity(
                    Class.forName(signIn.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    signIn.intent).setup().get();
            idle(1);
            // Takes the first EditText and the first Button in the view tree; if either is
            // missing, the next call throws a NullPointerException and the run stops.
            EditText email = findFirst(login.getWindow().getDecorView(), EditText.class);
            email.setText("user@example.com");
            save(login, "2-sign-in");
            findFirst(login.getWindow().getDecorView(), Button.class).performClick();
            ShadowActivity shadowLogin = shadowOf(login);
            say("sign-in finished with result " + shadowLogin.getResultCode());
            // Hands the sign-in result back to MainActivity as if the system delivered it, and the
            // looper then runs what MainActivity does with it.
            shadowMain.receiveResult(signIn.intent, shadowLogin.getResultCode(), shadowLogin.getResultIntent());
            idle(2);
        }

        // Android starts the service that MainActivity asked for.
        Intent service = shadowOf(app).getNextStartedService();
        say("service started: " + (service == null ? "none" : service.getComponent()));
        if (service != null) {
            // Only the first requested start is run; flags 0 and start id 1 are what a first start
            // delivers.
            Robolectric.buildService(FloatingControlService.class, service).create().startCommand(0, 1);
            idle(5);
        }

        // The shadow window manager keeps every view added to it, which is how the overlay windows
        // are found.
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(android.view.WindowManager.class))).getViews();
        say("overlay windows: " + windows.size());
        int i = 0;
        for (View window : windows) {
            save(window, "3-overlay-" + (i++));
        }
        // The user taps the widget's main button: the folded widget opens.
        View widget = WidgetManager.getInstance().getWidgetView();
        if (widget != null) {
            View mainButton = widget.findViewById(R.id.btnMain);
            long now = SystemClock.uptimeMillis();
            // A down and an up at (5,5), 50 ms apart, land inside the button as one short tap.
            mainButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            mainButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            idle(2);
            say("widget folded after a tap on the main button: " + FoldManager.getInstance().isFolded());
            save(widget, "4-widget-open");
        }
        say("MainActivity finished: " + main.get().isFinishing());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Searches depth-first in child order, and returns the view itself when it already matches.
     */
    private static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private void save(View view, String name) throws Exception {
        // A view that was never laid out has zero size; it is measured with at most 1080 by 1920
        // and laid out at the measured size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Bitmap.createBitmap rejects a zero size, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(out, name + ".png");
        // The quality value is ignored for PNG, which is lossless; the stream is closed even if
        // compress fails.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        say("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
