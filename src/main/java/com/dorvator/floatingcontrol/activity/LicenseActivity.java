/*
 * Shows the bundled license.txt asset on a titled screen, with the buttons and the ad layout
 * hidden.
 */
package com.dorvator.floatingcontrol.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LicenseActivity extends BaseActivity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    setTitledContent(R.layout.layout_license, getString(R.string.label_setting_license));
    hideButtons();
    setAdLayoutVisible(false);
    
    BufferedReader reader = null;
    try {
      // Each line is followed by two newlines, so lines appear separated by a blank line. If
      // opening or reading fails, the error is logged and the text view keeps its layout text; the
      // reader is closed in finally either way.
      reader = new BufferedReader(new InputStreamReader(getAssets().open("license.txt")));
      
      String line;
      String content = "";
      while ((line = reader.readLine()) != null) {
        content += line + "\n\n";
      }
      
      TextView licenseTextView = findViewById(R.id.license_tv);
      licenseTextView.setText(content);
      
    } catch (IOException e) {
      LogUtils.error(e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          LogUtils.error(e);
        }
      }
    }
  }
}
