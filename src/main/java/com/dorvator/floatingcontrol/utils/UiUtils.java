/*
 * Gathers view helpers: telling button kinds apart by view id, opening and closing the status bar,
 * sending synthetic touches, loading, copying and rotating images, and tinting the status bar. A
 * shortcut button is any view without an id, while default buttons come from a fixed id list.
 * Drawables are copied from their constant state and mutated so tinting one copy leaves other
 * users of the same resource unchanged. setClickEffect relies on the private PressTintDrawable,
 * which darkens its image with a gray multiply filter while pressed.
 */
package com.dorvator.floatingcontrol.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvator.floatingcontrol.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Utility methods for UI elements
 */
public final class UiUtils {

    /**
     * Shortcut views are ruled out first; the id list is rebuilt on each call.
     */
    public static boolean isDefaultButton(View v) {
        if (isShortcutButton(v)) {
            return false;
        }
        ArrayList<Integer> defaultBtnIds = new ArrayList<>();
        defaultBtnIds.add(R.id.btnAllapps);
        defaultBtnIds.add(R.id.btnHome);
        defaultBtnIds.add(R.id.btnDial);
        defaultBtnIds.add(R.id.btnRing);
        defaultBtnIds.add(R.id.btnSettings);
        defaultBtnIds.add(R.id.btnCamera);
        defaultBtnIds.add(R.id.btnPrevApp);
        defaultBtnIds.add(R.id.btnOff);

        return defaultBtnIds.contains(v.getId());
    }

    public static boolean isOtherThanShortcutButton(View v) {
        return (isDefaultButton(v) || v.getId() == R.id.btnMain);
    }

    /**
     * Any view without an id counts here, including views that are not buttons at all.
     */
    public static boolean isShortcutButton(View v) {
        return (v.getId() == View.NO_ID);
    }

    public static void collapseStatusbar(final Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Uses reflection on the status bar service: API 17 and later call expandNotificationsPanel,
     * earlier versions call expand. Any failure is logged and ignored.
     */
    public static void expandStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method expand = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                expand = statusbarManager.getMethod("expandNotificationsPanel");
            } else {
                expand = statusbarManager.getMethod("expand");
            }
            expand.invoke(statusBarService);
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    /**
     * Down time is now and event time is 100 ms later, at coordinates (0, 0) with no meta state;
     * type must be a MotionEvent action such as ACTION_DOWN.
     */
    public static void dispatchFakeTouchEvent(View view, int type) {
        long upTime = SystemClock.uptimeMillis() + 100;
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), upTime,
                type, 0, 0, 0));
    }

    /**
     * Sets a background that is tinted gray while the view is pressed
     *
     * @param view         view which shows image or icon
     * @param drawableIcon drawable to show
     */
    public static void setClickEffect(ImageView view, Drawable drawableIcon) {
        // A null icon clears the background. The icon is drawn as the background and FIT_XY
        // stretches it to the view bounds.
        try {
            if (drawableIcon == null) {
                view.setBackground(null);
                return;
            }
            Drawable drawable = drawableIcon.getConstantState().newDrawable().mutate();
            StateListDrawable stateListDrawable = new PressTintDrawable(Color.GRAY, drawable);

            view.setBackground(stateListDrawable);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    public static Bitmap getImageBitmapFromUri(Context context, Uri selectedImage) {
        if (selectedImage == null) {
            return null;
        }
        InputStream input = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, so a 4000 x 3000 image becomes 1000 x
            // 750.
            options.inSampleSize = 4;
            try {
                if (VersionUtils.isAboveKitkat()) {
                    context.getContentResolver().takePersistableUriPermission(selectedImage,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } catch (Exception e) {
                // Failing to persist the permission is ignored
            }
            // Returns null if opening or decoding fails; the stream is closed in finally either
            // way.
            input = context.getContentResolver().openInputStream(selectedImage);
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            LogUtils.error(e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                LogUtils.error(e);
            }
        }
        return bitmap;
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        Drawable drawable;
        if (VersionUtils.isAboveLollipop()) {
            drawable = context.getResources().getDrawable(drawableId, context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(drawableId);
        }
        if (drawable == null) {
            return null;
        }
        // Returns a mutated copy, so later color filters or bounds changes do not reach the shared
        // resource drawable.
        return drawable.getConstantState().newDrawable().mutate();
    }

    /**
     * With filtering on, a 90 degree turn of a 200 x 100 bitmap gives 100 x 200.
     */
    public static Bitmap rotateImage(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    /**
     * Does nothing below Lollipop; the translucent flag is cleared and the system bar flag added
     * so the color is drawn.
     */
    public static void setStatusBarColor(Window window, int color) {
        if (VersionUtils.isAboveLollipop()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Both states hold the same drawable, so the pressed look comes only from the filter.
     * Color.GRAY is 0xFF888888, so MULTIPLY scales each channel by about 136/255, near half.
     */
    private static final class PressTintDrawable extends StateListDrawable {
        public PressTintDrawable(int pressedColor, Drawable drawable) {
            pressedTintColor = pressedColor;
            addState(new int[] { android.R.attr.state_pressed }, drawable);
            addState(new int[] { }, drawable);
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean pressed = false;
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
            if (pressed) {
                super.setColorFilter(pressedTintColor, PorterDuff.Mode.MULTIPLY);
            } else {
                super.clearColorFilter();
            }
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            return true;
        }
        private int pressedTintColor;
    }

}
