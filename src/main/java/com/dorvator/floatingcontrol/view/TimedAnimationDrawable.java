package com.dorvator.floatingcontrol.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * Plays the wrapped AnimationDrawable once and notifies the listener after the sum of its frame
 * durations. Frames are also copied into this drawable, but start, stop and isRunning act on the
 * wrapped animation.
 */
public final class TimedAnimationDrawable extends AnimationDrawable {

    private AnimationDrawable animation;
    private OnAnimationFinishedListener listener;
    private Handler handler;

    /**
     * Create a timed animation drawable.
     *
     * @param animation the animation this TimedAnimationDrawable will play once
     * @param listener  the OnAnimationFinishedListener that will receive
     *                  a notification when the animation is finished
     */
    public TimedAnimationDrawable(AnimationDrawable animation, OnAnimationFinishedListener listener) {
        this.listener = listener;
        this.animation = animation;

        // Create the animation
        for (int i = 0; i < animation.getNumberOfFrames(); ++i) {
            addFrame(animation.getFrame(i), animation.getDuration(i));
        }
    }

    @Override
    public void start() {
        // Start the animation
        if (animation != null) {
            animation.start();
        }

        // Send the end listener callback after the end of the animation
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop the animation and select the first frame
                if (animation != null) {
                    animation.stop();
                    animation.selectDrawable(0);
                }

                if (listener != null) {
                    listener.onAnimationFinished();
                }
            }
        }, getTotalDuration());
    }

    @Override
    public void stop() {
        // Stop the animation
        if (animation != null) {
            animation.stop();
        }

        // Drop the pending end callback, so a stopped run reports no finish
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean isRunning() {
        if (animation != null) {
            return animation.isRunning();
        }

        return false;
    }

    /**
     * Gets the sum of each animation frame.
     *
     * @return the total animation duration
     */
    public long getTotalDuration() {
        // For example, frames of 100, 100 and 150 ms give 350 ms. A null or frameless animation
        // gives 0, so the callback is posted without delay.
        int totalDuration = 0;

        if (animation != null) {
            for (int i = 0; i < animation.getNumberOfFrames(); ++i) {
                totalDuration += animation.getDuration(i);
            }
        }

        return totalDuration;
    }

    /**
     * Listener that receives a notification when an animation is finished.
     */
    public interface OnAnimationFinishedListener {
        void onAnimationFinished();
    }
}
