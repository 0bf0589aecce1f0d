/*
 * One Robolectric test checking that, after StartedAppTest's launcher start, the service is
 * running, its widget view has been added to the window manager with both the main and all-apps
 * buttons, and MainActivity has finished itself.
 */
package com.dorvator.floatingcontrol;

import android.view.View;
import android.view.WindowManager;

import com.dorvator.floatingcontrol.manager.ServiceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: a launcher start ends with the service running, the widget shown and MainActivity finished. */
public class StartTest extends StartedAppTest {

    @Test
    public void launcherStartShowsTheWidgetAndFinishesMainActivity() {
        assertNotNull(service);
        assertTrue(ServiceManager.getInstance().isServiceRunning());
        View widget = widget();
        // Robolectric's window manager shadow keeps the views added to it, so containment proves
        // the widget was added.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        assertTrue(windows.getViews().contains(widget));
        assertNotNull(widget.findViewById(R.id.btnMain));
        assertNotNull(widget.findViewById(R.id.btnAllapps));
        assertTrue(main.get().isFinishing());
    }
}
