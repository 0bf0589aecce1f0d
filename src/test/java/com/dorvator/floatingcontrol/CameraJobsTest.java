/*
 * Drives the widget's camera button with the shared ButtonJobsTest gestures (tap, double tap,
 * swipe), then checks the flash, the camera apps it launches and the shots CameraActivity takes on
 * a Robolectric camera. Before the app starts, beforeStart installs two image-capture apps, turns
 * on the flash feature and writes a one-entry allow list to the cloud camera preference path. That
 * entry is the current uid only when the test's method name contains "Allowed", so the name
 * decides which tests may open the capture screen. Capture tests reach the preview through
 * surfaceReady and count the .jpg files under pictures(). Each test ends with stopService.
 */
package com.dorvator.floatingcontrol;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dorvator.floatingcontrol.activity.CameraActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.manager.CameraFlashManager;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.dorvator.floatingcontrol.ButtonJobsTest.button;
import static com.dorvator.floatingcontrol.ButtonJobsTest.clearStarted;
import static com.dorvator.floatingcontrol.ButtonJobsTest.doubleTap;
import static com.dorvator.floatingcontrol.ButtonJobsTest.filter;
import static com.dorvator.floatingcontrol.ButtonJobsTest.installApp;
import static com.dorvator.floatingcontrol.ButtonJobsTest.nextStarted;
import static com.dorvator.floatingcontrol.ButtonJobsTest.swipe;
import static com.dorvator.floatingcontrol.ButtonJobsTest.tap;
import static com.dorvator.floatingcontrol.ButtonJobsTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the camera button (flash, camera apps) and CameraActivity's captures. */
public class CameraJobsTest extends StartedAppTest {
    /**
     * beforeStart reads the running test's method name from this rule to pick the allow-list
     * entry.
     */
    @Rule
    public TestName name = new TestName();

    @Override
    protected void beforeStart() {
        // Two ACTION_IMAGE_CAPTURE apps give the button two apps to cycle through; with only one,
        // the swipe test could not get two different launch targets.
        installApp("com.example.camera1", filter(MediaStore.ACTION_IMAGE_CAPTURE, null));
        installApp("com.example.camera2", filter(MediaStore.ACTION_IMAGE_CAPTURE, null));
        // Marks the device as having a camera flash before the app starts, for the flash toggle
        // checked in the first test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The list of users allowed the capture screen, kept in the cloud database (its stand-in here).
        String allowed = name.getMethodName().contains("Allowed") ? FirebaseAuth.getInstance().getCurrentUser().getUid() : "another-user";
        // Stores the allow list as a one-element list at the URL CloudPrefManager gives for camera
        // preferences. In tests whose name lacks "Allowed" the entry is another uid, so the
        // signed-in user is off the list.
        FirebaseDatabase.getInstance().getReferenceFromUrl(CloudPrefManager.getInstance().getPrefCamUrl())
                .setValue(Arrays.asList(allowed));
    }

    @After
    public void stopService() {
        // Resets the static flag so its value does not carry into the next test in the same JVM.
        AppConstants.VAL = false;
        // The null guard keeps teardown from throwing when no service controller was built.
        if (serviceController != null) serviceController.destroy();
    }

    /**
     * Android's part: the capture screen's preview surface is created and sized, on a camera with
     * the given focus modes (its default ones if none). Returns the camera the screen opened.
     */
    private static Camera surfaceReady(CameraActivity activity, String... focusModes) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);
        // Iterates over a copy, so a callback that adds or removes callbacks while it runs cannot
        // change the list under the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Reads the activity's private camera field by reflection after surfaceCreated, so this is
        // the camera the activity opened in that callback.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // Focus modes go on the parameters before surfaceChanged, so the activity sees them when
        // it sets up the preview; with none given, the shadow's defaults stay.
        if (focusModes.length > 0) shadowOf(camera.getParameters()).setSupportedFocusModes(focusModes);
        // A 640 by 480 surfaceChanged completes the surface sequence the capture tests need before
        // shots are taken.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
        return camera;
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(CameraActivity activity) {
        SurfaceView view = activity.findViewById(R.id.surfaceView);
        return shadowOf(view).getFakeSurfaceHolder();
    }

    private static File pictures() {
        // Saved shots land under external storage in DIR_MAIN/DIR_PIC; tests look there for .jpg
        // names and the .nomedia marker.
        return new File(Environment.getExternalStorageDirectory(), AppConstants.DIR_MAIN + "/" + AppConstants.DIR_PIC);
    }

    @Test
    public void cameraButtonTogglesTheFlashAndCyclesAndLaunchesCameraApps() {
        View camera = button(R.id.btnCamera);
        // A double tap turns the flash on, and a single tap while it is on turns it off. Only the
        // taps after that, with the flash off, launch a camera app.
        doubleTap(camera);
        assertTrue(CameraFlashManager.getInstance().isFlashOn());
        tap(camera);
        assertFalse(CameraFlashManager.getInstance().isFlashOn());

        // Drops earlier recorded starts, so nextStarted returns the start caused by the next tap.
        clearStarted();
        tap(camera);
        String first = target(nextStarted());
        // A left swipe of 80 pixels moves to the other capture app, so the next tap must start a
        // different package than the first.
        swipe(camera, -80, 0);
        tap(camera);
        String second = target(nextStarted());
        assertTrue(Arrays.asList("com.example.camera1", "com.example.camera2").contains(first));
        assertTrue(Arrays.asList("com.example.camera1", "com.example.camera2").contains(second));
        assertNotEquals(first, second);
        // Swiping right by the same distance moves back, so the tap again launches the first app.
        swipe(camera, 80, 0);
        tap(camera);
        assertEquals(first, target(nextStarted()));
    }

    @Test
    public void captureWhenAllowedTakesOneShotOrABurst() {
        View camera = button(R.id.btnCamera);
        clearStarted();
        // A downward swipe opens the capture screen for a single shot; the next start must be
        // CameraActivity.
        swipe(camera, 0, 80);
        Intent single = nextStarted();
        assertEquals(CameraActivity.class.getName(), single.getComponent().getClassName());
        // The activity is built from the started intent, so it sees the extras the app sent.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, single).setup();
        surfaceReady(controller.get());
        // The test calls the focus callback directly with success, which is when the activity
        // takes its picture.
        controller.get().onAutoFocus(true, null);
        assertTrue(new File(pictures(), ".nomedia").exists());
        assertEquals(1, pictures().list((dir, file) -> file.endsWith(".jpg")).length);
        assertTrue(controller.get().isFinishing());
        // Pausing the finished single-shot screen brings MainActivity back; its intent is the next
        // recorded start.
        controller.pause();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // An upward swipe starts a burst; its intent carries a count extra of 10.
        swipe(camera, 0, -80);
        Intent burst = nextStarted();
        assertEquals(10, burst.getIntExtra("count", 0));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, burst).setup().get();
        // While the burst screen is up, the widget is hidden and the full-screen layer is visible.
        assertFalse(WidgetManager.getInstance().isVisible());
        View layer = activity.findViewById(R.id.layout_camera_bg);
        assertEquals(View.VISIBLE, layer.getVisibility());
        surfaceReady(activity);
        // One focus callback per shot, ten in all, matching the burst count.
        for (int shot = 0; shot < 10; shot++) {
            activity.onAutoFocus(true, null);
        }
        // Shots in the same second keep their own files: the single shot and the ten of the burst.
        assertEquals(1 + 10, pictures().list((dir, file) -> file.endsWith(".jpg")).length);
        // After one double tap on the layer, a further focus callback leaves the screen open; the
        // second double tap finishes it.
        doubleTap(layer);
        activity.onAutoFocus(true, null);
        assertFalse(activity.isFinishing());
        doubleTap(layer);
        assertTrue(activity.isFinishing());

        // The screen going off leaves a capture screen open; back on, it is closed.
        CameraActivity open = Robolectric.buildActivity(CameraActivity.class, single).setup().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idles 100 ms so the broadcast reaches its receiver before the check.
        idle(100);
        assertFalse(open.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        assertTrue(open.isFinishing());
    }

    @Test
    public void captureAllowedWithoutAutofocusShootsFromThePreviewAndHomeReleasesTheCamera() {
        clearStarted();
        // This test's name contains "Allowed", so the user is on the list and the upward swipe
        // starts the ten-shot burst.
        swipe(button(R.id.btnCamera), 0, -80);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, nextStarted()).setup();
        // With only FOCUS_MODE_FIXED supported, all ten shots are taken as soon as the surface is
        // ready, with no focus callback, and the preview stays running.
        Camera camera = surfaceReady(controller.get(), Camera.Parameters.FOCUS_MODE_FIXED);
        assertEquals(10, pictures().list((dir, file) -> file.endsWith(".jpg")).length);
        assertTrue(shadowOf(camera).isPreviewing());

        // Home: the screen is paused and stopped, then its surface goes.
        controller.pause().stop();
        // Fires surfaceDestroyed by hand after pause and stop, over a copy of the callback list,
        // in the order Android uses when Home is pressed.
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(controller.get());
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        // By the time the surface is gone, the camera must be released.
        assertTrue(shadowOf(camera).isReleased());
        controller.destroy();
    }

    @Test
    public void captureIsNotOpenedForAUserOffTheList() {
        View camera = button(R.id.btnCamera);
        clearStarted();
        swipe(camera, 0, 80);
        swipe(camera, 0, -80);
        // The first start recorded after both swipes has no component, so neither swipe started
        // CameraActivity.
        assertNull(nextStarted().getComponent());
    }
}
