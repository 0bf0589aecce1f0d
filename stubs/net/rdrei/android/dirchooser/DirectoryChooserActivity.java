// Stand-in for the directory chooser library's screen, built in code: lists the folders under the
// initial folder; tapping one, or "Use this folder", returns that path; "Create" makes the new folder
// (name from newDirectoryName, editable if allowed) under the initial folder and returns it. The result
// is RESULT_CODE_DIR_SELECTED (1) with the path in the extra "selected_dir".
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserActivity extends Activity {
	public static final String EXTRA_CONFIG = "config";
	public static final String RESULT_SELECTED_DIR = "selected_dir";
	public static final int RESULT_CODE_DIR_SELECTED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		final DirectoryChooserConfig config = getIntent().getParcelableExtra(EXTRA_CONFIG);
		final File initial = new File(config.initialDirectory);

		final List<File> folders = new ArrayList<>();
		File[] files = initial.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && (config.allowReadOnlyDirectory || f.canWrite())) {
					folders.add(f);
				}
			}
		}
		Collections.sort(folders);
		List<String> names = new ArrayList<>();
		for (File f : folders) {
			names.add(f.getName());
		}

		TextView current = new TextView(this);
		current.setText(initial.getAbsolutePath());
		Button useThis = new Button(this);
		useThis.setText("Use this folder");
		useThis.setEnabled(config.allowReadOnlyDirectory || initial.canWrite());
		useThis.setOnClickListener(v -> select(initial));
		final EditText newName = new EditText(this);
		newName.setText(config.newDirectoryName);
		newName.setEnabled(config.allowNewDirectoryNameModification);
		Button create = new Button(this);
		create.setText("Create");
		create.setOnClickListener(v -> {
			String name = newName.getText().toString().trim();
			File dir = new File(initial, name);
			if (name.isEmpty() || name.contains("/") || !(dir.isDirectory() || dir.mkdir())) {
				newName.setError("Cannot create this folder");
				return;
			}
			select(dir);
		});
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		// Tapping a folder returns it at once, and the list never leaves the initial folder; the
		// library's chooser instead opens the tapped folder so the user can browse deeper before
		// choosing.
		list.setOnItemClickListener((parent, view, position, id) -> select(folders.get(position)));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(current);
		layout.addView(useThis);
		layout.addView(newName);
		layout.addView(create);
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	private void select(File dir) {
		setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, dir.getAbsolutePath()));
		finish();
	}
}
