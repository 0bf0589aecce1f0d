/*
 * Logs the user out from an invisible screen and then either shuts the service down or restarts
 * it. Callers build the intent with getLogoutIntent, whose "finish" extra chooses the path.
 * onCreate starts AuthManager.logOut, and its completion listener clears auth state and all
 * preferences before acting on that choice.
 */
package com.dorvator.floatingcontrol.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.AuthManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.utils.LaunchUtils;

public class LogoutActivity extends BaseActivity {
  
  private boolean finishAfterLogout = false;
  
  /**
   * true finishes this activity and kills the service after logout; false restarts the service.
   */
  public static Intent getLogoutIntent(Context callerActivity, boolean finishAtTheEnd) {
    
    Intent logoutIntent = new Intent(callerActivity, LogoutActivity.class);
    logoutIntent.putExtra("finish", finishAtTheEnd);
    return logoutIntent;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    setContentLayout(R.layout.layout_invisible);
    setAdLayoutVisible(false);
    hideButtons();
    hideTitleBar();
    
    if (getIntent() != null) {
      finishAfterLogout = getIntent().getBooleanExtra("finish", false);
    }
    
    AuthManager.getInstance().logOut(this, new OnCompleteListener<Void>() {
      @Override
      public void onComplete(@NonNull Task<Void> task) {
        
        // Runs when the task completes, and the task's outcome is not checked, so auth state and
        // preferences are cleared even after a failed logout.
        AuthManager.getInstance().cleanup();
        AppPreferences.getInstance().clearAll();
        
        if (finishAfterLogout) {
          finish();
          ServiceManager.getInstance().killService(ServiceManager.POST_FINISH_ACTION.NONE);
        } else {
          LaunchUtils.restartService(LogoutActivity.this);
        }
      }
    });
  }
  
  @Override
  public void onResume() {
    
    super.onResume();
    // Set after super.onResume, so each resume leaves finishOnPause false whatever the base class
    // set.
    finishOnPause = false;
  }
}
