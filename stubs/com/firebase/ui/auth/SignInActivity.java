// Stand-in sign-in screen for FirebaseUI Auth (see AuthUI in this folder), built in code: an e-mail field
// and an OK button. OK signs that e-mail in and finishes with RESULT_OK; back finishes with
// RESULT_CANCELED. No network, no password.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
	static final String EXTRA_THEME = "stand_in_theme";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
		if (theme != 0) {
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		final EditText email = new EditText(this);
		email.setHint("E-mail");
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			String text = email.getText().toString().trim();
			if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
				email.setError("Enter an e-mail address");
				return;
			}
			FirebaseAuth.getInstance().signInStandIn(text);
			setResult(RESULT_OK);
			finish();
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(email);
		layout.addView(ok);
		setContentView(layout);
	}
}
