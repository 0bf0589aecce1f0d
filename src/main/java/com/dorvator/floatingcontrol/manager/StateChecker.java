/*
 * Runs a self-rescheduling check on the main thread. While the widget is visible and not folded,
 * or while a forced check is set, each pass refreshes the previous-app list unless the lookup view
 * is showing. Every few passes it relaunches the invisible activity when
 * FolderManager.shouldFinishInvisible returns true. initializeStateCheckHandlers must run before
 * startChecking, which posts with no null check.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.os.Handler;

public final class StateChecker {

    private static StateChecker instance;

    private static Runnable checkRunnable;
    private static Handler handler;
    private static Service service;

    private static int checkCounter;
    /**
     * Lets a pass run while hidden or folded.
     */
    private static boolean forceCheck;

    public static StateChecker getInstance() {

        if(instance == null) {
            instance = new StateChecker();
        }

        return instance;
    }

    public void resetInvisibleCheckCounter() {
        checkCounter = 0;
    }

    public void startChecking() { startChecking(false); }

    public void startChecking(boolean forceCheck) {

        this.forceCheck = forceCheck;

        resetInvisibleCheckCounter();
        handler.post(checkRunnable);
    }

    /**
     * Unlike startChecking, this keeps the counter and force flag as they are.
     */
    public void startCheckingInDelay(int delay) {
        handler.postDelayed(checkRunnable, delay);
    }

    public void stopChecking() {

        if(handler != null && checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }
    }

    public void initializeStateCheckHandlers() {

        if(handler == null) {
            handler = new Handler();
        }

        if(checkRunnable == null) {

            checkRunnable = new Runnable() {
                @Override
                public void run() {

                    if((!WidgetManager.getInstance().isVisible() || FoldManager.getInstance().isFolded()) && !forceCheck) {
                        return;
                    }

                    // fetch the previous app list unless the lookup view is showing.
                    if(!PrevAppManager.getInstance().isShowing()) {
                        // A failed fetch keeps forceCheck true, so the next pass runs even if the
                        // widget is then hidden.
                        forceCheck = !PrevAppManager.getInstance().fetchPrevAppList();
                    }

                    // skip checking when the widget is folded.
                    if(!FoldManager.getInstance().isFolded()) {

                        // The counter starts at 0, so the first check comes on the third pass: 0
                        // to 1, 1 to 2, then 2 checks and resets to 0 before the increment makes
                        // it 1. After that it fires every second pass, about every 1200 ms.
                        if(checkCounter >= 2) {

                            // launch the invisible activity if it doesn't exist.
                            if(FolderManager.getInstance().shouldFinishInvisible()) {
                                FolderManager.getInstance().launchInvisibleIfNot();
                            }

                            // reset
                            resetInvisibleCheckCounter();
                        }
                        // increase counter
                        checkCounter++;
                    }

                    startCheckingInDelay(600);
                }
            };
        }
    }

    public void initialize(Service service) {

        this.service = service;

        // initialize
        resetInvisibleCheckCounter();
    }

    public void cleanUp(boolean finalCleanUp) {

        // release the handler and the runnable.

        handler = null;
        checkRunnable = null;

        resetInvisibleCheckCounter();
    }
}
