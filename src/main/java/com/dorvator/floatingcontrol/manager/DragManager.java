/*
 * Runs drag and drop of shortcut buttons, with the drag state held in static fields. startDrag
 * closes any drag-option dialog and builds a JSON payload that depends on the mode. It encrypts
 * that payload into ClipData, expands the main buttons in DRAG mode, closes activities, starts the
 * platform drag and pauses auto fold. handleDragResult later receives an action code plus JSON
 * naming the dragged payload and the target tag. It rewrites the package-list preference entries
 * of the affected buttons, rebuilds their shortcuts, saves a backup and posts MSG_MERGE_ENDED to
 * the service handler. initialize must supply the service before any merge, because sorting uses
 * it.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Activity;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.text.TextUtils;
import android.view.View;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DragManager {
	private static DragManager instance;
	
	private static ClipData dragData;
	public void setDragData(ClipData data) { dragData = data; }
	public ClipData getDragData() { return dragData; }
	
	private static View dragView;
	public void setDragView(View view) { dragView = view; }
	public View getDragView() { return dragView; }

	private static boolean dragging;
	public boolean isDragging() { return dragging; }
	public void setDragging(boolean isDrag) { dragging = isDrag; }

	private static boolean dropped;
	public boolean isDropped() { return dropped; }
	public boolean setDropped(boolean isDrop) { return (dropped = isDrop); }

	/**
	 * MAIN payloads carry a main button tag; INNER payloads carry the open folder's tag plus an
	 * item tag; PREV payloads carry only an item tag.
	 */
	public enum DRAG_MODE { NONE, MAIN, INNER, PREV };
	private static DRAG_MODE mode = DRAG_MODE.NONE;
	public DRAG_MODE getMode() { return mode; }

	public static DragManager getInstance() {
		if(instance == null) instance = new DragManager();

		return instance;
	}

	/**
	 * Any open drag-option dialog in InvisibleActivity is closed first, even when the view has no
	 * tag and false is returned.
	 */
	public final boolean startDrag(View view, DRAG_MODE dragMode) {
		// Close options dialog
		Activity activityInstance = ActivityManager2.getInstance().getRunningForegroundActivity(InvisibleActivity.class);
		if(activityInstance != null) {
			InvisibleActivity activity = (InvisibleActivity)activityInstance;
			if(activity.getMode() == InvisibleActivity.MODE.DIALOG_DRAG) activity.closeDragOptionDialog();
		}
		
		if(view.getTag() == null) return false;

		final String tag = view.getTag().toString();
		mode = dragMode;

		// Generate data and view for drag and drop
		JSONObject dropData = new JSONObject();

		// MAIN stores the view tag under DRAG_JSON_KEY_BUTTON. INNER stores the opened folder's
		// tag there and the view tag under DRAG_JSON_KEY_INNER_TAG, then closes the folder. PREV
		// stores only the inner tag, and NONE adds nothing.
		try {
			switch(dragMode) {
				case MAIN:
					dropData.put(AppConstants.DRAG_JSON_KEY_BUTTON, tag);
					break;

				case INNER:
					dropData.put(AppConstants.DRAG_JSON_KEY_BUTTON, FolderManager.getInstance().getOpenedTag());
					dropData.put(AppConstants.DRAG_JSON_KEY_INNER_TAG, tag);

					// Close folder
					FolderManager.getInstance().close();

					break;

				case PREV:
					dropData.put(AppConstants.DRAG_JSON_KEY_INNER_TAG, tag);
					break;
			}
		} catch (Exception e) {
			LogUtils.error(e);
		}

		// An empty object means NONE mode or a failed put, and no drag is started.
		if(dropData.length() == 0) { // Drop data error
			return false;
		}

		// Expand main buttons in drag mode
		ShortcutManager.getInstance().setMode(ShortcutManager.EXPAND_MODE.DRAG);
		ShortcutManager.getInstance().expand();

		setDragView(view);
		ActivityManager2.getInstance().closeAllActivities();

		// The payload is encrypted before going into the clip as plain text, and the same text
		// also serves as the clip label.
		final ClipData.Item item = new ClipData.Item(EncryptionManager.getInstance().encryptString(dropData.toString()));

		String[] clipDescription = new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN };
		dragData = new ClipData(item.getText(), clipDescription, item);

		View.DragShadowBuilder myShadow = new View.DragShadowBuilder(getDragView());
		
		// Dragging is set before the platform drag starts, so it already reads true when drag
		// events arrive; auto fold is paused afterwards.
		DragManager.getInstance().setDragging(true);
		getDragView().startDrag(dragData, myShadow, null, 0);
		FoldManager.getInstance().pauseAutoFold();

		return true;
	}

	/**
	 * Resets the mode and the edit UI; dragData and dragView keep their values.
	 */
	public void stopDrag() {
		mode = DRAG_MODE.NONE;
		WidgetManager.getInstance().setEditUi(DRAG_MODE.NONE, false);

		setDragging(false);
	}

	/**
	 * Expects a "drag" entry holding a JSON payload with the DRAG_JSON_KEY_* keys and a "target"
	 * entry with the drop target's tag; a parse failure leaves both null. Every call ends by
	 * posting MSG_MERGE_ENDED, but only the four handled actions refresh badges and write a
	 * preference backup.
	 */
	public final void handleDragResult(int action, String json) {
		boolean doSave = false;
		String source = null;
		String target = null;

		try {
			JSONObject jsonObject = new JSONObject(json);
			source = jsonObject.optString("drag");
			target = jsonObject.optString("target");
		} catch (JSONException e) {
			LogUtils.error(e);
		}

		switch (action) {
		// Swaps the stored package-list strings of the two main buttons. If the dragged button's
		// key held P and the target's held Q, the target now holds P and the dragged one Q. Both
		// shortcuts are then rebuilt.
		case AppConstants.MSG_SWITCH_SHORTCUT:
			doSave = true;
			String prvMainButtonKey = "";
			try {
				JSONObject jsonObject = new JSONObject(source);
				prvMainButtonKey = ButtonTagUtils.wrapperReverseTagForKey(jsonObject.optString(
						AppConstants.DRAG_JSON_KEY_BUTTON));
			} catch (JSONException e) {
				LogUtils.error(e);
			}
			// Change shortcut PackageNameList between main buttons
			String curPkgListOfPrvMainTag = AppPreferences.getInstance()
					.getString(prvMainButtonKey);
			String curMainButtonKey = ButtonTagUtils.wrapperReverseTagForKey(target);
			String curPkgListOfCurMainTag = AppPreferences.getInstance()
					.getString(curMainButtonKey);

			AppPreferences.getInstance().putString(curMainButtonKey,
					curPkgListOfPrvMainTag);
			AppPreferences.getInstance().putString(prvMainButtonKey,
					curPkgListOfCurMainTag);
			ShortcutManager.getInstance().setNewShortcut(prvMainButtonKey,
					ButtonTagUtils.wrapperReverseKeyForPackageName(prvMainButtonKey));
			ShortcutManager.getInstance().setNewShortcut(curMainButtonKey,
					ButtonTagUtils.wrapperReverseKeyForPackageName(curMainButtonKey));
			
			break;

		case AppConstants.MSG_MERGE_SHORTCUT:
			moveItemToTarget(source, target);
			doSave = true;
			break;
		// Nothing is moved, but badges and the backup are still refreshed.
		case AppConstants.MSG_MERGE_CANCEL:
			doSave = true;
			break;
		// The target's list is overwritten here rather than merged as in MSG_MERGE_SHORTCUT.
		case AppConstants.MSG_REPLACE_SHORTCUT:
			doSave = true;
			String prvInnerTag = "";

			String prvButtonKey = "";
			try {
				JSONObject jsonObject = new JSONObject(source);
				prvInnerTag = jsonObject.optString(AppConstants.DRAG_JSON_KEY_INNER_TAG);
				// optString with a null default yields null for payloads without a button entry,
				// such as PREV.
				prvButtonKey = ButtonTagUtils.wrapperReverseTagForKey(jsonObject.optString(
						AppConstants.DRAG_JSON_KEY_BUTTON, null));
			} catch (JSONException e) {
				LogUtils.error(e);
			}

			String curButtonKey = ButtonTagUtils.wrapperReverseTagForKey(target);
			ArrayList<String> prvPkgList = ButtonTagUtils.wrapperReverseKeyForPackageName(prvButtonKey);

			// With an inner tag, that single item is removed from the source list when a source
			// key was resolved, and the target's list becomes just that item. Without an inner
			// tag, the target takes the source's whole list and the source entry is cleared.
			if (!TextUtils.isEmpty(prvInnerTag)) {
				// Drop InnerButton to other MainButton
				if (prvButtonKey != null) {
					prvPkgList.remove(prvInnerTag);
					String prvParsedPkgList = ButtonTagUtils.wrapperGenerateValueFromPkgList(prvPkgList);
					AppPreferences.getInstance().putString(prvButtonKey, prvParsedPkgList);
				}

				String curParsedPkgList = ButtonTagUtils.wrapperGenerateValueFromPkgList(prvInnerTag);
				AppPreferences.getInstance().putString(curButtonKey, curParsedPkgList);
			} else {
				// Drop MainButton to other MainButton
				String curPkgList = AppPreferences.getInstance().getString(prvButtonKey);
				AppPreferences.getInstance().putString(curButtonKey, curPkgList);
				AppPreferences.getInstance().clearValue(prvButtonKey);
			}

			ShortcutManager.getInstance().setNewShortcut(prvButtonKey,
					ButtonTagUtils.wrapperReverseKeyForPackageName(prvButtonKey));
			ShortcutManager.getInstance().setNewShortcut(curButtonKey,
					ButtonTagUtils.wrapperReverseKeyForPackageName(curButtonKey));

			break;
		}

		if(doSave) {
			WidgetManager.getInstance().updateBadgeCount();
			AppPreferences.getInstance().createPrefBackup();
		}

		HandlerUtils.sendHandlerMesage(ServiceManager.getInstance().getHandler(), AppConstants.MSG_MERGE_ENDED, null, null);
	}

	/**
	 * Merges the dragged item or button into the target's list without duplicates, then stores the
	 * list sorted. isFolderMode becomes true only after the payload parsed, so jsonMainData is
	 * non-null inside that branch.
	 */
	private static void moveItemToTarget(String json, String target) {
		boolean isFolderMode = false;
		String prvButtonKey = null;

		// move the dragged items from the previous button to the target button
		JSONObject jsonMainData = null;
		try {
			jsonMainData = new JSONObject(json);
			isFolderMode = jsonMainData.has(AppConstants.DRAG_JSON_KEY_INNER_TAG);
		} catch (JSONException e) {
			LogUtils.error(e);
		}

		if(jsonMainData != null)
			prvButtonKey = ButtonTagUtils.wrapperReverseTagForKey(jsonMainData.optString(AppConstants.DRAG_JSON_KEY_BUTTON));

		String curButtonKey = ButtonTagUtils.wrapperReverseTagForKey(target);
		String curPkgListStr = AppPreferences.getInstance().getString(curButtonKey);
		JSONArray curPkgListArray = new JSONArray();

		ArrayList<String> prvPkgList = ButtonTagUtils.wrapperReverseKeyForPackageName(prvButtonKey);

		if(isFolderMode) {
			String prvInnerTag = jsonMainData.optString(AppConstants.DRAG_JSON_KEY_INNER_TAG);
			if(prvButtonKey != null) {
				prvPkgList.remove(prvInnerTag);
				String newValue = ButtonTagUtils.wrapperGenerateValueFromPkgList(prvPkgList);
				AppPreferences.getInstance().putString(prvButtonKey, newValue);
			}

			try {
				curPkgListArray = new JSONArray(curPkgListStr);
				// Duplicates are found by searching the raw stored string for the quoted item:
				// with a stored value of ["a","b"], item b is skipped and item c is appended. If
				// the stored string doesn't parse, curPkgListArray stays empty.
				if(!curPkgListStr.contains("\"" + prvInnerTag + "\"")) curPkgListArray.put(prvInnerTag);
			} catch (Exception e) {
				LogUtils.error(e);
			}
		}else{
			// Delete PrevButton
			AppPreferences.getInstance().clearValue(prvButtonKey);


			// In non-folder mode the source button's entry has been cleared, and each of its
			// packages that the target lacks is appended.
			try {
				curPkgListArray = new JSONArray(curPkgListStr);
				for(int i = 0; i < prvPkgList.size(); i++)
					if(!curPkgListStr.contains("\"" + prvPkgList.get(i) + "\"")) curPkgListArray.put(prvPkgList.get(i));
			} catch (Exception e) {
				LogUtils.error(e);
			}
		}

		// Sort current json array
		ArrayList<String> oldArrayList = ButtonTagUtils.wrapperReverseTagForPackageName(ButtonTagUtils.wrapperGenerateTagFromKeyValue(curButtonKey, curPkgListArray.toString()));
		ArrayList<String> newArrayList = ApplicationUtils.sortPkgStringArrayList(service, oldArrayList);

		JSONArray jsonArray = new JSONArray();
		String sortedValue = jsonArray.toString();
		if(newArrayList != null) sortedValue = ButtonTagUtils.wrapperGenerateValueFromPkgList(newArrayList);

		AppPreferences.getInstance().putString(curButtonKey, sortedValue);

		ShortcutManager.getInstance().setNewShortcut(prvButtonKey,
				ButtonTagUtils.wrapperReverseKeyForPackageName(prvButtonKey));
		ShortcutManager.getInstance().setNewShortcut(curButtonKey,
				ButtonTagUtils.wrapperReverseKeyForPackageName(curButtonKey));
	}

	/**
	 * Set by initialize and read by moveItemToTarget for sorting.
	 */
	private static Service service;
	public void initialize(Service service) {
		DragManager.service = service;
	}
	public void cleanUp(boolean force) {
	}
	
}
