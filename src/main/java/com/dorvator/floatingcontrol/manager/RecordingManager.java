/*
 * Records microphone audio to a timestamped file on external storage and shows a blinking
 * indicator on the floating widget while recording. A non-null recorder is the only recording
 * state: startRecording sets it, stopRecording, the error listener or a failed start clears it,
 * and isRecording and cleanUp read it. Both start and stop return immediately until initialize has
 * supplied the Service.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.ToastUtils;
import com.dorvator.floatingcontrol.utils.VersionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RecordingManager {

    private static Service service;

    /**
     * Set lazily by getInstance; each construction also replaces the shared static listeners.
     */
    public static RecordingManager instance;

    private static Handler handler = new Handler();

    /**
     * mediaRecorder
     */
    private static MediaRecorder recorder;

    /**
     * recoding listeners
     */
    private static MediaRecorder.OnErrorListener errorListener;
    private static MediaRecorder.OnInfoListener infoListener;

    public RecordingManager() {
        // Any recorder error ends the recording through the normal stop path; info callbacks are
        // ignored.
        errorListener = new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                stopRecording();
            }
        };
        infoListener = new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
            }
        };
    }

    public static RecordingManager getInstance() {
        if (instance == null) {
            instance = new RecordingManager();
        }
        return instance;
    }

    /**
     * start recording
     */
    public void startRecording() {
        if (service == null) return;
        
        // start recording
        recorder = new MediaRecorder();

        // Files go under external storage in DIR_MAIN/DIR_RECORD, which is created on first use.
        String path = Environment.getExternalStorageDirectory() + File.separator + AppConstants.DIR_MAIN;
        path += File.separator + AppConstants.DIR_RECORD;
        File recordDir = new File(path);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }

        // Names use local time to the second, so two starts within the same second get the same
        // file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        path += File.separator + timestamp + ".mp3";

        // Source is set before format, and format before encoder and output file, as MediaRecorder
        // requires before prepare. The data is AAC in an MPEG-4 container at 44.1 kHz and 96
        // kbit/s; ".mp3" comes only from the file name.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        try {
            recorder.prepare();
            recorder.start();

            // The start toast includes the full output path.
            String msg = String.format(service.getString(R.string.msg_toast_record_start), path);
            ToastUtils.showToast(service, msg);

            updateRecordingIndicator(true);
        } catch (Exception e) {
            LogUtils.error(e);
            // A recorder that failed to prepare or start is released, so isRecording() stays false.
            recorder.release();
            recorder = null;
        }
    }

    /**
     * stop Recording
     */
    public void stopRecording() {
        if (service == null) return;
        
        if (recorder != null) {
            // stop recording
            try {
                // stop can throw, for example when called very soon after start. The error is
                // logged and the recorder is still reset and released in finally.
                recorder.stop();
            } catch (Exception e) {
                LogUtils.error(e);
            } finally {
                recorder.reset();
                recorder.release();
            }
            // Released and cleared even when stopping throws, so isRecording() turns false.
            recorder = null;

            // The stop toast and indicator update run whenever a recorder existed, even if stop
            // threw.
            ToastUtils.showToast(service, service.getString(R.string.msg_toast_record_stop));
            updateRecordingIndicator(false);
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /**
     * initialize
     */
    public void initialize(Service _service) {
        service = _service;
    }

    /**
     * Runs whether or not destroy is set, so any cleanup ends an active recording and its file.
     */
    public void cleanUp(boolean destroy) {
        if (isRecording()) {
            stopRecording();
        }
    }

    /**
     * recording indicator
     */
    private void updateRecordingIndicator(final boolean recording) {
        View v = WidgetManager.getInstance().getWidgetView();
        if (v != null) {
            // The indicator is taken as the child at index 3 of the ring button's parent layout,
            // and a missing parent or child skips the update.
            RelativeLayout parent = ((RelativeLayout) v.findViewById(R.id.btnRing).getParent());
            final TextView blinkView =
                    (parent == null) ? null : (TextView) parent.getChildAt(3);

            if (blinkView != null) {
                blinkView.setVisibility(recording ? View.VISIBLE : View.GONE);

                // Visibility always changes, but the frame animation only runs when blinking is
                // not disabled. It is started in a loop, and on stop it is rewound to frame 0.
                if (!VersionUtils.shouldRemoveBlink()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AnimationDrawable frameAnimation =
                                    (AnimationDrawable) blinkView.getBackground();
                            frameAnimation.setOneShot(false);
                            if (recording) {
                                frameAnimation.start();
                            } else {
                                frameAnimation.stop();
                                frameAnimation.selectDrawable(0);
                            }
                        }
                    });
                }
            }
        }
    }

}
