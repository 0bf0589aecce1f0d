/*
 * Takes one or more photos with the legacy Camera API and saves them as JPEG files, with no
 * shutter button of its own. The surface callbacks drive it: surfaceCreated opens the camera and
 * binds the preview, and surfaceChanged configures it and starts the first shot. Each shot runs
 * capture, then onAutoFocus when autofocus is supported, then onPictureTaken, which saves the
 * image and starts the next shot until the requested count is reached. shotsTaken and shotCount
 * are shared between the picture callback and the double-tap handler. The camera is released
 * either in onPause while finishing or in surfaceDestroyed.
 */
package com.dorvator.floatingcontrol.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.manager.ShakeManager;
import com.dorvator.floatingcontrol.manager.ShakeManager.SHAKE_TYPE;
import com.dorvator.floatingcontrol.manager.WidgetManager;
import com.dorvator.floatingcontrol.utils.LaunchUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.utils.VibrationUtils;
import com.dorvator.floatingcontrol.view.SsySwipeTouchListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivity extends BaseActivity implements AutoFocusCallback, PictureCallback, Callback {
  
  private final int maxShots = 1;
  /**
   * Number of pictures to take in one run, read from the "count" extra; it is 1 when there is no
   * intent or no extra.
   */
  private int shotCount = 0;
  /**
   * Pictures saved in the current run; a double tap sets it back to 0 when it starts a new run.
   */
  private int shotsTaken = 0;
  /**
   * Set in surfaceChanged from the supported focus modes; it chooses between focusing before each
   * shot and shooting at once.
   */
  private boolean autoFocusSupported = false;
  /**
   * Opened in surfaceCreated and set back to null wherever it is released, so the null checks in
   * capture and onAutoFocus stop shots once it is gone.
   */
  private Camera camera;
  private SurfaceHolder surfaceHolder;
  private SurfaceView surfaceView;
  private Parameters cameraParameters;
  
  public CameraActivity() {
    
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    // shotCount and the window flags are set up before super.onCreate runs. With more than one
    // shot, the floating widget is hidden and, from KitKat on, the system bars are hidden in
    // sticky immersive mode.
    shotCount = getIntent() == null ? 1 : getIntent().getIntExtra("count", 1);
    if (shotCount > 1) {
      WidgetManager.getInstance().setVisibility(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
      }
    }
    
    super.onCreate(savedInstanceState);
    hideStatusBar();
    defaultFinishOnPause = false;
    
    setContentLayout(R.layout.layout_camera);
    setAdLayoutVisible(false);
    hideButtons();
    hideTitleBar();
    
    // The touch layer is shown only for multi-shot runs; with a single shot the activity finishes
    // by itself after the picture.
    findViewById(R.id.layout_camera_bg).setVisibility(shotCount > 1 ? View.VISIBLE : View.GONE);
    findViewById(R.id.layout_camera_bg).setOnTouchListener(new SsySwipeTouchListener(this) {
      @Override
      public void onTouchDown(MotionEvent event) {
        
      }
      
      @Override
      public void onTouchUp() {
        
      }
      
      @Override
      public void onTouchMove(MotionEvent event) {
        
      }
      
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
      }
      
      @Override
      public void onSwipeLeft() {
        
      }
      
      @Override
      public void onSwipeRight() {
        
      }
      
      @Override
      public void onSwipeTop() {
        
      }
      
      @Override
      public void onSwipeBottom() {
        
      }
      
      @Override
      public boolean onDoubleLongClick() {
        return false;
      }
      
      @Override
      public boolean onDoubleClick() {
        // A double tap while a run is still in progress ends the activity; once every shot of the
        // run is saved, it starts another run instead. With shotCount 3, a tap after 2 saved
        // pictures finishes, and a tap after 3 resets shotsTaken to 0 and shoots again.
        if (shotsTaken < shotCount) {
          finishCapture();
        } else {
          shotsTaken = 0;
          capture();
        }
        return true;
      }
      
      @Override
      public boolean onSingleClick() {
        return false;
      }
      
      @Override
      public void onLongClick() {
        
      }
    });
    
    surfaceView = findViewById(R.id.surfaceView);
    surfaceHolder = surfaceView.getHolder();
    surfaceHolder.addCallback(this);
    // The camera is opened only in surfaceCreated, so no shot can start before the surface exists.
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    
    try {
      // Needs surfaceCreated to have opened the camera; if it did not, camera is null, the call
      // throws, and the catch shows the toast and finishes. Autofocus and flash off are set before
      // support is checked, and if setParameters rejects them the same catch ends the activity.
      cameraParameters = camera.getParameters();
      cameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
      cameraParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
      camera.setParameters(cameraParameters);
      
      List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
      autoFocusSupported = (supportedFocusModes != null) && supportedFocusModes.contains(Parameters.FOCUS_MODE_AUTO);
      
      // Starts the first shot of a run; this runs again whenever the surface changes size or
      // format.
      capture();
    } catch (Exception e) {
      LogUtils.error(e);
      ToastUtils.showToast(this, getString(R.string.msg_toast_cant_launch_camera));
      finish();
    }
  }
  
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    
    try {
      // On any failure the preview is stopped if the camera was opened, and the activity finishes.
      camera = Camera.open();
      camera.setPreviewDisplay(holder);
    } catch (Exception e) {
      LogUtils.error(e);
      if (camera != null) {
        camera.stopPreview();
      }
      finish();
    }
  }
  
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    
    // The surface goes after a pause that did not finish (home pressed), so onPause kept the
    // camera: it is released here, as surfaceCreated opened it.
    if (camera != null) {
      camera.release();
      camera = null;
    }
    finish();
  }
  
  @Override
  protected void onPause() {
    
    super.onPause();
    // Cleanup happens only when this pause ends the activity; a pause that keeps it alive leaves
    // the camera open.
    if (isFinishing()) {
      if (camera != null) {
        camera.release();
        camera = null;
      }
      
      LaunchUtils.showService(this);
      ShakeManager.getInstance().setShakeType(SHAKE_TYPE.NONE);
    }
  }
  
  @Override
  public void onPictureTaken(byte[] data, Camera camera) {
    
    // Saves into the DIR_PIC folder under DIR_MAIN on external storage, creating both folders and
    // an empty .nomedia file when they are missing. mkdir and createNewFile failures are only
    // logged, so a missing folder shows up later as a failed write.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    String path = Environment.getExternalStorageDirectory() + File.separator + AppConstants.DIR_MAIN;
    String picturePath = path + File.separator + AppConstants.DIR_PIC;
    File directory = new File(path);
    File directoryPic = new File(picturePath);
    
    if (!directory.exists()) {
      try {
        directory.mkdir();
      } catch (Exception e) {
        LogUtils.error(e);
      }
    }
    
    if (!directoryPic.exists()) {
      try {
        directoryPic.mkdir();
      } catch (Exception e) {
        LogUtils.error(e);
      }
    }
    
    File noMedia = new File(picturePath + File.separator + ".nomedia");
    if (!noMedia.exists()) {
      try {
        noMedia.createNewFile();
      } catch (IOException e) {
        LogUtils.error(e);
      }
    }
    
    // Names have one-second resolution, so a later shot in the same second gets a numbered name.
    path = picturePath + File.separator + timeStamp + ".jpg";
    File file = new File(path);      // the File to save to
    
    // For example, with <timestamp>.jpg and <timestamp>_1.jpg already present, the loop stops at
    // <timestamp>_2.jpg.
    for (int i = 1; file.exists(); i++) {
      file = new File(picturePath + File.separator + timeStamp + "_" + i + ".jpg");
    }
    
    // Decodes the data, turns the bitmap by the display rotation and writes it as JPEG at quality
    // 100. ROTATION_0 turns it 90 degrees, ROTATION_270 turns it 180 and ROTATION_180 turns it
    // 270; ROTATION_90 leaves it as delivered. A failure is logged, and the shot still counts
    // toward shotsTaken.
    try (FileOutputStream fos = new FileOutputStream(file)) {
      
      Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
      ExifInterface exif = new ExifInterface(file.toString());
      if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
        bmp = UiUtils.rotateImage(bmp, 90);
      } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
        bmp = UiUtils.rotateImage(bmp, 180);
      } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
        bmp = UiUtils.rotateImage(bmp, 270);
      }
      bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      
    } catch (Exception e) {
      LogUtils.error(e);
    }
    
    VibrationUtils.runHapticFeedbackForced(false);
    
    // With shotCount 1, the first picture ends the activity through finishCapture. With a higher
    // count, the next shot starts until shotsTaken equals shotCount; then the activity stays open
    // and waits for a double tap.
    if (++shotsTaken < shotCount) {
      capture();
    } else if (shotsTaken == 1) {
      finishCapture();
    }
  }
  
  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    
    // The focus result is ignored: the picture is taken whether focusing succeeded or not, as long
    // as the activity is not finishing and the camera is still open.
    if (!isFinishing() && this.camera != null) {
      this.camera.takePicture(null, null, this);
    }
  }
  
  private void capture() {
    
    // With autofocus, the picture is taken later in onAutoFocus, and any pending focus is
    // cancelled before the new request. Without autofocus, the preview restarts and the picture is
    // taken at once.
    if (!isFinishing() && camera != null) {
      if (autoFocusSupported) {
        try {
          // Each shot needs the preview running: it is stopped after every picture.
          camera.startPreview();
          camera.cancelAutoFocus();
          camera.autoFocus(this);
        } catch (Exception e) {
          LogUtils.error(e);
        }
      } else {
        camera.startPreview();
        camera.takePicture(null, null, this);
      }
    }
  }
  
  private void finishCapture() {
    // The double tap and the last picture of a single-shot run both end the activity here, and
    // this is the only place in this class that sets finishOnPause to true.
    finishOnPause = true;
    finish();
  }
}
