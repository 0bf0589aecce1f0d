/*
 * Relays settings change notifications to the service. Each onChange sends MSG_MEDIA_VOLUME to
 * ServiceManager's handler without checking what changed. The music stream volume is read once
 * when the observer is built.
 */
package com.dorvator.floatingcontrol.view;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.utils.HandlerUtils;

public final class VolumeObserver extends ContentObserver {

    Context context;
    int lastVolume;

    public VolumeObserver(Context c, Handler handler) {
        super(handler);
        context = c;

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reads the current STREAM_MUSIC volume through AudioManager.
        lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // The message carries no data, so the receiver must read the current volume itself.
        HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_MEDIA_VOLUME, null, null);
    }
}
