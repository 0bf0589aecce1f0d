/*
 * Drives the camera flash as a torch and cycles a chosen camera app on the floating widget's
 * camera button. toggleFlash checks for flash hardware and camera permission, then opens the
 * legacy camera with a dummy preview texture so torch mode takes effect, and updates the button
 * icon and shake type. refreshCameraList rebuilds the list of apps that answer the default camera
 * intent while keeping the current choice, swipeCamera steps the chosen index and shows that app's
 * icon, and launchSelectedCamera starts it. The service and the camera handle are static and set
 * through initialize.
 */
package com.dorvator.floatingcontrol.manager;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;

import java.util.ArrayList;

public final class CameraFlashManager {
    private static CameraFlashManager instance = null;
    private static Service service = null;
    private static SurfaceTexture surfaceTexture = null;
    private static Camera camera = null;
    /**
     * Static, so the torch state is shared by every instance and outlives any one caller.
     */
    private static boolean flashOn = false;
    /**
     * Apps found for the default camera intent; null when none were found, and cameraIdx indexes
     * into it.
     */
    private ArrayList<ResolveInfo> cameraList = null;
    private int cameraIdx = 0;

    public final boolean isFlashOn() {
        return flashOn;
    }

    public final void setFlashOn(final boolean flashOn) {
        CameraFlashManager.flashOn = flashOn;
    }
    public final int getCameraIdx(){
        return this.cameraIdx;
    }
    public final void setCameraIdx(final int newCameraIdx){
        this.cameraIdx = newCameraIdx;
    }
    public final ArrayList<ResolveInfo> getCameraList(){
        return this.cameraList;
    }
    public final void setCameraList(final ArrayList<ResolveInfo> newCameraList){
        this.cameraList = newCameraList;
    }
    /**
     * Reports 0 for a null list, so callers can test size before indexing.
     */
    public final int getCameraListSize() {
        LogUtils.error("cali nul l: " + (getCameraList() == null));
        return (this.cameraList == null) ? 0 : this.cameraList.size();
    }

    public CameraFlashManager(){}
    public static CameraFlashManager getInstance() {
        if(instance == null) {
            instance = new CameraFlashManager();
        }
        return instance;
    }

    public final void toggleFlash() {
        // Without a flash feature the state is forced off and the user is told, before any
        // permission prompt.
        if(!service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            setFlashOn(false);
            ToastUtils.showToast(service, service.getString(R.string.msg_toast_cant_use_flash));
            return;
        }

        int permissionCheck = ContextCompat.checkSelfPermission(service, Manifest.permission.CAMERA);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission an invisible activity is launched to ask for it and the
            // toggle ends there; the user must toggle again after granting.
            Intent intent = InvisibleActivity.getInvisibleActivityIntent(service, InvisibleActivity.MODE.DIALOG_PERMISSION);
            intent.putExtra("permission", BaseActivity.__REQUEST_CODE_PERMISSION_CAMERA);
            IntentUtils.launchIntentWithFlags(service, intent, false);
            return;
        }

        View widgetView = WidgetManager.getInstance().getWidgetView();

        try {
            if(isFlashOn()) {
                if(camera != null) {
                    camera.stopPreview();
                    camera.release();
                }
                setFlashOn(false);
                WidgetManager.getInstance().updateCameraButton();
                ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.NONE);
            }
            else {
                // The legacy camera only lights the torch while a preview runs, so a preview is
                // started on a throwaway texture.
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();

                if (surfaceTexture == null) {
                    surfaceTexture = new SurfaceTexture(0);
                }
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();

                setFlashOn(true);
                final ImageView cameraImageView = widgetView.findViewById(R.id.btnCamera);
                // Assumes the button's parent holds the label as an ImageView at child index 1; a
                // different layout throws and lands in the catch below.
                ImageView label = (ImageView) (((ViewGroup) cameraImageView.getParent()).getChildAt(1));
                Drawable image = WidgetManager.getInstance().getDefaultButtonBackground(label, R.drawable.icon_flash);
                UiUtils.setClickEffect(cameraImageView, image);

                // Shake is switched to flash mode only when the shake setting is on, while turning
                // the torch off always clears it.
                if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SHAKE)) {
                    ShakeManager.getInstance().setShakeType(ShakeManager.SHAKE_TYPE.FLASH);
                }
            }
        }
        catch (Exception e) {
            LogUtils.error(e);
            // A camera opened for the torch that then failed is released, so it isn't left locked.
            if(!isFlashOn() && camera != null) {
                camera.release();
                camera = null;
            }
            ToastUtils.showToast(service, service.getString(R.string.msg_toast_cant_turn_on_off_flash));
        }
    }
    /**
     * Does nothing until the widget view exists. The package of the current choice is read before
     * the list is replaced, and its position in the new list becomes the index: if it was at 2 and
     * the fresh query puts it at 0, the index becomes 0. If it is gone, or nothing was chosen, the
     * index falls back to 0.
     */
    public final void refreshCameraList() {
        if (!WidgetManager.getInstance().isWidgetViewCreated()) return;

        ArrayList<ResolveInfo> cameras = IntentUtils.getIntentListsforIntent(service, LaunchUtils.getDefaultsIntent(LaunchUtils.DefalutsLaunchType.CAMERA));
        String selectedPackage = (CameraFlashManager.getInstance().getCameraListSize() > 0) ? CameraFlashManager.getInstance().getCameraList().get(CameraFlashManager.getInstance().getCameraIdx()).activityInfo.packageName : null;

        // No matching apps leave a null list and index 0, which getCameraListSize reports as 0.
        if(cameras == null || cameras.isEmpty()) {
            CameraFlashManager.getInstance().setCameraIdx(0);
            CameraFlashManager.getInstance().setCameraList(null);
        }
        else {
            CameraFlashManager.getInstance().setCameraIdx(0);
            if(TextUtils.isEmpty(selectedPackage) == false) {
                for (int i = 0; i < cameras.size(); i++) {
                    if(cameras.get(i).activityInfo.packageName.equals(selectedPackage)) {
                        CameraFlashManager.getInstance().setCameraIdx(i);
                        break;
                    }
                }
            }
            CameraFlashManager.getInstance().setCameraList(cameras);
        }
        WidgetManager.getInstance().updateCameraButton();
    }
    /**
     * LEFT asks for the next index with a step of +1 and RIGHT with -1; any other direction picks
     * index 0.
     */
    public final void swipeCamera(View view, MovementManager.Direction direction) {
        if (!WidgetManager.getInstance().isWidgetViewCreated()) return;

        final ImageView cameraImageView = WidgetManager.getInstance().getWidgetView().findViewById(R.id.btnCamera);
        final ImageView cameraLabel = ((ImageView) ((ViewGroup) cameraImageView.getParent()).getChildAt(1));

        int newIdx = 0;
        int currentCameraIdx = CameraFlashManager.getInstance().getCameraIdx();
        int cameraSize = CameraFlashManager.getInstance().getCameraListSize();

        switch (direction) {
            case LEFT: {
                newIdx = ShortcutManager.getInstance().getNextIdx(currentCameraIdx, cameraSize, 1);
                break;
            }
            case RIGHT: {
                newIdx = ShortcutManager.getInstance().getNextIdx(currentCameraIdx, cameraSize, -1);
                break;
            }
            default: break;
        }

        Drawable drawable = null;
        // With an empty or null list this lookup throws and is caught, so the button gets a null
        // drawable.
        try {
            String packageName = CameraFlashManager.getInstance().getCameraList().get(newIdx).activityInfo.packageName;
            drawable = ApplicationUtils.getDefaultAppIconForPackage(service, packageName, ApplicationUtils.DrawableType.SMALL);
        }catch (Exception | Error e) {
            LogUtils.error(e);
        }

        // The text label is hidden once an app icon is shown on the button.
        if(cameraLabel != null && cameraLabel.getVisibility() == View.VISIBLE) {
            cameraLabel.setVisibility(View.GONE);
        }

        UiUtils.setClickEffect(cameraImageView, drawable);
        // The index is stored after the icon is set, so it is updated even when the icon lookup
        // failed.
        CameraFlashManager.getInstance().setCameraIdx(newIdx);
    }
    /**
     * Starts the chosen camera app through its package's launch intent; an empty list or any
     * failure gives false.
     */
    public final boolean launchSelectedCamera(final Context context) {
        if(getCameraListSize() == 0) return false;
        try {
            String packageName = getCameraList().get(getCameraIdx()).activityInfo.packageName;
            return IntentUtils.launchIntentWithFlags(context, context.getPackageManager().getLaunchIntentForPackage(packageName), true);
        }
        catch (Exception e) {
            LogUtils.error(e);
        }
        return false;
    }

    public final void initialize(Service contextService) {
        CameraFlashManager.service = contextService;
    }
    /**
     * Turns a lit torch off whether or not resetToDefault is set, and forces the flag off in case
     * the toggle failed.
     */
    public final void cleanUp(boolean resetToDefault) {
        if(isFlashOn()) {
            toggleFlash();
            setFlashOn(false);
        }
    }
}
