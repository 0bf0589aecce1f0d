package com.dorvator.floatingcontrol;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.service.FloatingControlService;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: starts the app the way a user does (launcher intent to MainActivity, with the
 * overlay and runtime permissions granted and a signed-in user), then starts the FloatingControlService
 * that MainActivity asked for, as Android would, and runs the main looper until the widget is shown.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedAppTest {
    protected Application app;
    protected ActivityController<MainActivity> main;
    protected ServiceController<FloatingControlService> serviceController;
    protected FloatingControlService service;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // MainApplication's crash handler ends the process with System.exit: keep the test JVM alive.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        FirebaseAuth.getInstance().signInStandIn("user@example.com");
        beforeStart();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle(1000);
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            startService(started);
        }
    }

    /** The app's singletons outlive a test in this JVM: stop the service so the next test starts afresh. */
    @After
    public void stopApp() {
        if (serviceController != null && ServiceManager.getInstance().isServiceRunning()) {
            serviceController.destroy();
            idle(1000);
        }
        // Robolectric doesn't pause an activity that finished itself, as Android does.
        if (main.get().isFinishing() && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        MainActivity._handler = null;
    }

    /** Hook for a test class to set the device up before the app starts. */
    protected void beforeStart() {
    }

    /** Builds and starts the service from the intent that the app asked Android to start. */
    protected FloatingControlService startService(Intent intent) {
        serviceController = Robolectric.buildService(FloatingControlService.class, intent).create().startCommand(0, 1);
        service = serviceController.get();
        idle(3000);
        return service;
    }

    protected View widget() {
        return WidgetManager.getInstance().getWidgetView();
    }

    /** Runs the main looper while the app's worker threads finish, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Makes System.exit throw SecurityException("exit " + status); returns the manager to restore afterwards. */
    protected static SecurityManager refuseExit() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        return previous;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
