/*
 * Keeps a grid of shortcut buttons, laid out as row layouts of four columns inside one shared
 * SsyLinearLayout, in step with package lists saved in AppPreferences under a key built from each
 * button's row and column. setNewShortcut and clearShortcut update a button's icon, mini view,
 * progress bar, tag and stored value, and post every view change to one Handler. In single-row
 * mode setRowsVisibility either expands to show all rows or shrinks to one, and it records a
 * SINGLE_ROW_STATUS that isExpanded and the row-number labels read. Each column can show a
 * different row: columnRowIdx holds that index, and swipes physically swap button views between
 * row layouts. initialize must run before any column-index call, because it allocates the
 * four-entry index array and sets the Service used for package and drawable lookups.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.utils.ApplicationUtils;
import com.dorvator.floatingcontrol.utils.ArrayUtils;
import com.dorvator.floatingcontrol.utils.ButtonTagUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.UiUtils;
import com.dorvator.floatingcontrol.view.SsyLinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Singleton reached through getInstance; every field is static, so all instances share the same
 * rows, indices and status.
 */
public final class ShortcutManager
{
    /**
     * Tells swipeCols what to do with an open folder: NONE leaves it alone, OPEN_SAME_COL reopens
     * only if the swiped button's own folder was open, and OPEN always reopens at the button that
     * arrives.
     */
    public enum FOLDER_OPEN_TYPE
    {
        NONE,
        OPEN_SAME_COL,
        OPEN
    }

    /**
     * Set from outside through setMode; setRowsVisibility stops a drag in DRAG mode and resets the
     * mode to NONE after a shrink.
     */
    public enum EXPAND_MODE
    {
        NONE,
        DRAG,
        DOUBLE_LONG
    }

    /**
     * setRowsVisibility sets SHRINKING or EXPANDING at its start and returns the status to NONE in
     * its last posted runnable, so readers see the transition while view changes are still queued.
     */
    public enum SINGLE_ROW_STATUS
    {
        NONE,
        SHRINKING,
        EXPANDING
    }

    /**
     * Guards the walk over row visibility in isExpanded and setRowsVisibility.
     */
    private static final Object lock = new Object();

    /**
     * Source of the package manager and drawables; replaced on every initialize call.
     */
    static Service service = null;
    private static ShortcutManager instance = null;

    /**
     * Each child is a row layout whose children are the buttons, indexed by column.
     */
    private static SsyLinearLayout shortcutRows = null;
    public SsyLinearLayout getShortcutRows()
    {
        return shortcutRows;
    }
    public void setShortcutRows(SsyLinearLayout rows)
    {
        shortcutRows = rows;
    }
    /**
     * In single-row mode counts only visible rows; otherwise counts every row. Example: three rows
     * with one shown give 1 in single-row mode and 3 otherwise; a null container gives 0.
     */
    public int getVisibleRowCount()
    {
        int visibleRows = 0;

        SsyLinearLayout shortcutRows = getShortcutRows();
        int childCount = shortcutRows == null ? 0 : getShortcutRows().getChildCount();

        if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
        {
            for (int i = 0; i < childCount; i++)
            {
                if (getShortcutRows().getChildAt(i).getVisibility() == View.VISIBLE)
                {
                    visibleRows++;
                }
            }
            return visibleRows;
        }
        return childCount;
    }

    /**
     * Row index used as the shrink target and as the row whose layout is read for the shown
     * buttons.
     */
    private static int currentRowIdx = 0;
    public int getCurrentRowIdx()
    {
        return currentRowIdx;
    }
    /**
     * Moves every column to the same index; needs the array created by initialize.
     */
    public void setCurrentRowIdx(int idx)
    {
        currentRowIdx = idx;

        for(int i = 0; i < columnRowIdx.length; i++)
        {
            setCurrentRowIdx(i, idx);
        }
    }
    /**
     * Per column, the row index that column currently shows; length four once initialize has run.
     */
    private static int[] columnRowIdx = null;
    /**
     * No bounds check, so col must lie in 0..3.
     */
    public int getCurrentRowIdx(int col)
    {
        return columnRowIdx[col];
    }
    public void setCurrentRowIdx(int col, int rowIdx)
    {
        columnRowIdx[col] = rowIdx;
    }

    /**
     * Stores the setting; leaving single-row mode puts every column back on row 0.
     */
    public void setSingleRow(boolean singleRow)
    {
        AppPreferences.getInstance().putBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW, singleRow);

        if(!singleRow)
        {
            setCurrentRowIdx(0);
        }
    }
    /**
     * Runs the change on the handler's thread after any work already queued there.
     */
    public void setSingleRowInPost(final boolean b)
    {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                setSingleRow(b);
            }
        });
    }

    public void setMode(EXPAND_MODE mode)
    {
        expandMode = mode;
    }
    public EXPAND_MODE getMode()
    {
        return expandMode;
    }

    /**
     * True only in single-row mode, with the status NONE or EXPANDING, and at least two visible
     * rows; the scan stops at the second one. Example: visibilities VISIBLE, GONE, VISIBLE return
     * true at index 2.
     */
    public synchronized boolean isExpanded()
    {
        if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
        {
            synchronized (lock)
            {
                int visibleRows = 0;

                SsyLinearLayout shortcutRows = getShortcutRows();
                if (shortcutRows == null)
                {
                    return false;
                }

                // While a shrink is under way the rows count as collapsed even though their GONE
                // changes may still be queued.
                if (singleRowStatus != SINGLE_ROW_STATUS.NONE && singleRowStatus != SINGLE_ROW_STATUS.EXPANDING)
                {
                    return false;
                }

                for (int i = 0; i < shortcutRows.getChildCount(); i++)
                {
                    if (shortcutRows.getChildAt(i).getVisibility() == View.VISIBLE)
                    {
                        visibleRows++;
                        if(visibleRows > 1)
                        {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    private static EXPAND_MODE expandMode = EXPAND_MODE.NONE;
    private static SINGLE_ROW_STATUS singleRowStatus = SINGLE_ROW_STATUS.NONE;

    /**
     * Creates the instance on first use and returns the same one afterwards.
     */
    public static ShortcutManager getInstance()
    {
        if(instance == null)
        {
            instance = new ShortcutManager();
        }

        return instance;
    }

    /**
     * Built during class initialization, so it posts to the Looper of the thread that first loads
     * this class; view work in this class goes through it.
     */
    private static Handler handler = new Handler();

    public void createRow(int rowIdx)
    {
        SsyLinearLayout shortcutRows = getShortcutRows();
        if (shortcutRows != null)
        {
            View v = shortcutRows.getChildAt(rowIdx);
        }
    }

    /**
     * Wires one newly inflated row: touch listeners are attached on the handler thread, then one
     * worker thread per column loads that button's saved packages and hands them to
     * setNewShortcut.
     */
    public void createRow(View v, final int row)
    {
        final ViewGroup rowView = (ViewGroup) v;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Listener setup touches views, so it runs in the posted runnable and not on the
                // calling thread.
                for (int col = 0; col < rowView.getChildCount(); col++)
                {
                    rowView.getChildAt(col).setOnTouchListener(MovementManager.getInstance().getPreventAutoFoldTouchListener(rowView.getChildAt(col)));
                }
            }
        });

        for (int col = 0; col < rowView.getChildCount(); col++)
        {
            // The anonymous class needs a final copy of the loop variable.
            final int column = col;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String tag = ButtonTagUtils.wrapperGenerateKeyForAppBtn(row, column);
                        String savedPackages = AppPreferences.getInstance().getString(tag);
                        // A non-empty value that is not valid JSON is rewritten in the JSON list
                        // form and saved back before use.
                        if (!TextUtils.isEmpty(savedPackages) && !AppPreferences.getInstance().isValidJSON(savedPackages))
                        {
                            // migrate values stored in the old format
                            savedPackages = ButtonTagUtils.wrapperGenerateValueFromPkgList(ButtonTagUtils.getOldValues(tag));
                            AppPreferences.getInstance().putString(tag, savedPackages);
                        }
                        String buttonTag = ButtonTagUtils.wrapperGenerateTagFromKeyValue(tag, savedPackages);

                        // An empty stored value passes null, which sends setNewShortcut into
                        // clearShortcut for this button.
                        setNewShortcut(tag, !TextUtils.isEmpty(savedPackages) ? ButtonTagUtils.wrapperReverseTagForPackageName(ButtonTagUtils.wrapperRemoveInvalidPkgNames(service, buttonTag)) : null);
                    }
                    catch (Exception e)
                    {
                        // A failure is logged for this column only; the other columns' threads go
                        // on.
                        LogUtils.error(e);
                    }
                }
            }).start();
        }
    }

    /**
     * The overloads fill in asIcons and isDrop as false and find the button in the rows by its
     * tag.
     */
    public synchronized void setNewShortcut(String tag, ArrayList<String> pkgs)
    {
        setNewShortcut(tag, pkgs, false);
    }

    public synchronized void setNewShortcut(String tag, ArrayList<String> pkgs, boolean asIcons)
    {
        setNewShortcut(tag, pkgs, asIcons, false);
    }

    public synchronized void setNewShortcut(String tag, ArrayList<String> pkgs, boolean asIcons, boolean isDrop)
    {
        setNewShortcut(ButtonTagUtils.wrapperGetButtonFromTag(getShortcutRows(), tag), tag, pkgs, asIcons, isDrop);
    }

    public synchronized void setNewShortcut(RelativeLayout button, String tag, ArrayList<String> pkgs, boolean asIcons)
    {
        setNewShortcut(button, tag, pkgs, asIcons, false);
    }

    /**
     * Synchronized, so the per-column threads from createRow update buttons one at a time. The
     * button's children are read by position: 0 centre icon, 1 mini-view layout, 4 progress bar;
     * setRowNumVisibility uses 3 for the row label.
     */
    public synchronized void setNewShortcut(final RelativeLayout button, String tag, final ArrayList<String> pkgs, final boolean asIcons, final boolean isDrop)
    {
        // A drop while in single-row mode collapses the rows; this is queued even when the button
        // is missing.
        if(isDrop && AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    shrink();
                }
            });
        }

        if(button == null)
            return;

        final ProgressBar progressBar = (ProgressBar) button.getChildAt(4);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // A null or empty list clears the button instead.
        if(pkgs != null && pkgs.size() != 0)
        {
            String packageNames = ButtonTagUtils.wrapperGenerateValueFromPkgList(pkgs);
            final ImageView centerIcon = (ImageView) button.getChildAt(0);
            final LinearLayout miniViewLayout = (LinearLayout) button.getChildAt(1);

            final int column = ButtonTagUtils.wrapperReverseTagForColumn(tag);

            // One package, or several without a subscription, shows a single app icon instead of a
            // folder mini view.
            if(pkgs.size() <= 1 || !AppPreferences.getInstance().hasSubscribed())
            {
                // Example: with [a, b, c] where only b has a launch intent, pkgs becomes [b] and
                // the stored JSON array holds only b. If none can be launched, the list and value
                // stay as they were and the first entry supplies the icon.
                if(pkgs.size() > 1 && !AppPreferences.getInstance().hasSubscribed())
                {
                    // without a subscription only the first launchable app is kept
                    for(int i = 0; i < pkgs.size(); i++)
                    {
                        if(service.getPackageManager().getLaunchIntentForPackage(pkgs.get(i)) != null)
                        {
                            JSONArray array = new JSONArray();
                            array.put(pkgs.get(i));

                            packageNames = array.toString();
                            String oneApp = pkgs.get(i);
                            // The list is changed in place, so the caller's list changes too.
                            pkgs.clear();
                            pkgs.add(oneApp);

                            break;
                        }
                    }
                }
                FolderManager.getInstance().updateContent(null);
                Drawable iconImage = null;
                try
                {
                    // The icon is loaded on the calling thread; any failure leaves it null.
                    iconImage = ApplicationUtils.getDefaultAppIconForPackage(service, pkgs.get(0), ApplicationUtils.DrawableType.SMALL);
                }
                catch (Exception | Error e)
                {
                    // if error then drawable will be remain as null value
                    LogUtils.error(e);
                }

                final Drawable iconByPackage = iconImage;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        UiUtils.setClickEffect(centerIcon, iconByPackage);
                        centerIcon.setVisibility(View.VISIBLE);
                        miniViewLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
            else
            {
                // asIcons fills the mini view's existing first child with icons; otherwise a new
                // mini view is built here and swapped in on the handler thread.
                if(asIcons)
                {
                    FolderManager.getInstance().createMiniViewIcons(miniViewLayout.getChildAt(0), pkgs);
                }
                else
                {
                    FolderManager.getInstance().updateContent(pkgs);
                    final View miniView = FolderManager.getInstance().createMiniView(pkgs);

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            miniViewLayout.removeAllViews();
                            miniViewLayout.addView(miniView);
                            WidgetSizeManager.getInstance().setFolderMiniViewSize(miniView);
                            centerIcon.setVisibility(View.GONE);
                            miniViewLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // Hides the progress bar in both folder branches once the mini-view work is
                // queued.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            // The button tag joins the key with the stored value, so later lookups and swipes read
            // the package list straight from the view; the row is parsed back from it.
            String buttonTag = ButtonTagUtils.wrapperGenerateTagFromKeyValue(tag, packageNames);
            final int row = ButtonTagUtils.wrapperReverseTagForRow(buttonTag);

            // In single-row mode the label is hidden while expanding; otherwise it shows the
            // column's current row, e.g. index 1 shows "2".
            if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
            {
                if(singleRowStatus == SINGLE_ROW_STATUS.EXPANDING)
                {
                    setRowNumVisibility(button, -1);
                }
                else
                {
                    setRowNumVisibility(button, getCurrentRowIdx(column));
                }
            }

            button.setTag(buttonTag);
            button.setOnDragListener(MovementManager.getInstance().getOnDragListener());

            // Saves the value after any subscription trimming, so the preference matches the shown
            // icon.
            AppPreferences.getInstance().putString(tag, packageNames);

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    WidgetManager.getInstance().updateBadgeCount();
                }
            });

            // Example: row 0, column 2 with three packages logs tag "App_0_2" and count 3.
            final String firebaseTag = "App_" + row + "_" + column;
            final int count = pkgs.size();
            AnalyticsManager.getInstance().logEvent("widget_app_count", firebaseTag, count);
        }
        else
        {
            clearShortcut(tag, button);
        }
    }

    /**
     * A negative index asks setRowsVisibility to show every row.
     */
    public void expand()
    {
        if(!isExpanded())
        {
            setRowsVisibility(-1);
        }
    }

    /**
     * The expanded state is checked again when the delay ends, so a shrink that has already
     * happened is not repeated.
     */
    public void shrinkInDelay(final int delay)
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(isExpanded())
                {
                    shrink();
                }
            }
        }, delay);
    }

    public void shrink()
    {
        shrink(true);
    }

    /**
     * Shrinks when rows are expanded or when any column is off the shared row. Example:
     * currentRowIdx 0 with indices [0, 2, 0, 0] resets even though only one row is shown.
     */
    public void shrink(boolean runFinishInvisible)
    {
        boolean needToReset = false;
        for(int col = 0; col < columnRowIdx.length; col++)
        {
            if(columnRowIdx[col] != currentRowIdx)
            {
                needToReset = true;
                break;
            }
        }

        if(needToReset || isExpanded())
        {
            setRowsVisibility(getCurrentRowIdx(), runFinishInvisible);
        }
    }

    /**
     * Finds the button by the tag formed from the key and an empty value.
     */
    public void clearShortcut(String tag)
    {
        clearShortcut(tag, ButtonTagUtils.wrapperGetButtonFromTag(getShortcutRows(), ButtonTagUtils.wrapperGenerateTagFromKeyValue(tag, "")));
    }

    /**
     * Restores an empty slot: collapses rows in single-row mode, shows the platform add icon,
     * hides the mini view and progress bar, drops the long-click listener and deletes the stored
     * value. The analytics event with count 0 is sent even when no button was found.
     */
    public void clearShortcut(final String tag, final RelativeLayout button)
    {
        if(button != null)
        {
            if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        shrink();
                    }
                });
            }
            FolderManager.getInstance().updateContent(null);

            final int column = ButtonTagUtils.wrapperReverseTagForColumn(ButtonTagUtils.wrapperGenerateTagFromKeyValue(tag, ""));

            final ImageView centerIcon = (ImageView) button.getChildAt(0);
            final LinearLayout miniViewLayout = (LinearLayout) button.getChildAt(1);
            final ProgressBar progressBar = (ProgressBar) button.getChildAt(4);

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Drawable iconImage = null;
                    try
                    {
                        iconImage = UiUtils.getDrawable(service, android.R.drawable.ic_menu_add);
                    }
                    catch (Exception e)
                    {
                        // if error then drawable will be remain as null value
                        LogUtils.error(e);
                    }

                    if (iconImage != null)
                    {
                        UiUtils.setClickEffect(centerIcon, iconImage);
                    }
                    else
                    {
                        // Without a drawable the icon's background is cleared so nothing stale is
                        // left showing.
                        centerIcon.setBackground(null);
                    }
                    centerIcon.setVisibility(View.VISIBLE);
                    miniViewLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            });

            if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
            {
                if(singleRowStatus == SINGLE_ROW_STATUS.EXPANDING)
                {
                    // Same label rule as in setNewShortcut: hidden while expanding, else the
                    // column's current row.
                    setRowNumVisibility(button, -1);
                }
                else
                {
                    setRowNumVisibility(button, getCurrentRowIdx(column));
                }
            }

            button.setTag(tag);
            button.setOnLongClickListener(null);
            button.setOnDragListener(MovementManager.getInstance().getOnDragListener());

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {

                }
            });

            AppPreferences.getInstance().clearValue(tag);
        }

        // Row and column are parsed from the plain key tag for the event name.
        String firebaseTag = "App_" + ButtonTagUtils.wrapperReverseTagForRow(tag) + "_" + ButtonTagUtils.wrapperReverseTagForColumn(tag);
        AnalyticsManager.getInstance().logEvent("widget_app_count", firebaseTag, 0);
    }

    /**
     * A horizontal swipe on collapsed rows moves all four columns one row, starting from the index
     * given by ArrayUtils.getMajorityItem over the column indices; on expanded rows it only
     * collapses them. Example: indices [1, 1, 2, 1], three rows and LEFT give next (1 + 1 + 3) % 3
     * = 2.
     */
    public void swipeRows(MovementManager.Direction direction)
    {
        if(isExpanded())
        {
            shrink();
            return;
        }

        int maxIdx = ArrayUtils.getMajorityItem(columnRowIdx);
        int max = getShortcutRows().getChildCount();

        int next = 0;
        switch (direction)
        {
            case LEFT:
                next = getNextIdx(maxIdx, max, 1);
                break;
            case RIGHT:
                next = getNextIdx(maxIdx, max, -1);
                break;
        }

        LogUtils.error("next : " + next);

        // Four columns, matching the array size set in initialize.
        for(int col = 0; col < 4; col++)
        {
            swipeColsTo(col, next);
        }
    }

    public void swipeColsTo(int col, int idx)
    {
        swipeColsTo(col, idx, FOLDER_OPEN_TYPE.OPEN_SAME_COL);
    }

    /**
     * A positive difference moves the column TOP (index +1), a negative one BOTTOM. Example:
     * column at 0, target 2 gives TOP with step 2; swipeCols may then take the shorter wrap. The
     * button is taken from the row layout at the shared row index.
     */
    public void swipeColsTo(int col, int idx, FOLDER_OPEN_TYPE openType)
    {
        int diff = idx - getCurrentRowIdx(col);
        int diffAbsolute = Math.abs(diff);
        if(diffAbsolute != 0)
        {
            LinearLayout layout = (LinearLayout) getShortcutRows().getChildAt(getCurrentRowIdx());
            View button = layout.getChildAt(col);
            LogUtils.error("v tag : " + button.getTag());

            swipeCols(button, diff > 0 ? MovementManager.Direction.TOP : MovementManager.Direction.BOTTOM, diffAbsolute, openType);
        }
    }

    /**
     * A single step; any open folder is reopened at whatever button arrives.
     */
    public void swipeCols(View view, MovementManager.Direction direction)
    {
        swipeCols(view, direction, 1, FolderManager.getInstance().isOpened() ? FOLDER_OPEN_TYPE.OPEN : FOLDER_OPEN_TYPE.NONE);
    }
    /**
     * Moves one column by step rows, posting one runnable per step that swaps views and then
     * updates the column index. Does nothing for an untagged view and only collapses rows that are
     * expanded.
     */
    public void swipeCols(View view, MovementManager.Direction direction, int step, FOLDER_OPEN_TYPE openFolder)
    {
        String tag = view.getTag() == null ? null : view.getTag().toString();
        if(TextUtils.isEmpty(tag))
            return;

        if(isExpanded())
        {
            shrink();
            return;
        }

        int col = ButtonTagUtils.wrapperReverseTagForColumn(tag);
        int idx = getCurrentRowIdx(col);
        int max = getShortcutRows().getChildCount();

        // take the shorter way around
        if(step > max - step)
        {
            // Example: with four rows, step 3 becomes one step the other way; step 2 stays, since
            // 2 > 2 is false.
            direction = direction == MovementManager.Direction.TOP ? MovementManager.Direction.BOTTOM : MovementManager.Direction.TOP;
            step = max - step;
        }

        LogUtils.error("dir : " + direction);

        int next = 0;
        boolean reopenFolder = false;
        // The folder background is reset before moving only when the folder will be reopened
        // afterwards.
        switch (openFolder)
        {
            case OPEN_SAME_COL:
            case OPEN:
                reopenFolder = openFolder == FOLDER_OPEN_TYPE.OPEN || FolderManager.getInstance().isThisOpened(view);
                if(reopenFolder)
                {
                    FolderManager.getInstance().resetBackground();
                }
                break;
        }

        // Each pass advances idx by one with wrap-around, so later passes build on earlier ones
        // even though the swaps run later on the handler.
        for(int i = 0; i < step; i++)
        {
            switch (direction)
            {
                case TOP:
                    next = getNextIdx(idx, max, 1);
                    break;
                case BOTTOM:
                    next = getNextIdx(idx, max, -1);
                    break;
            }
            LogUtils.error("idx : " + idx + ", next : " + next);

            idx = next;
            final int nextIdx = idx;
            final boolean openAtIdle = reopenFolder;

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The swap reads the column's old index inside getButtonInRow, so the index is
                    // updated only after it.
                    final View v = getButtonInRow(getCurrentRowIdx(col), col, nextIdx);

                    setCurrentRowIdx(col, nextIdx);

                    LogUtils.error("after  swipe tag : " + (v != null ? v.getTag() : null));

                    // Posted again so it runs after the label update that getButtonInRow queued.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String tag = v != null && v.getTag() != null ? v.getTag().toString() : null;

                            // Without reopening, the arriving button's background is reset unless
                            // its own folder is open; with reopening, a button holding more than
                            // one package opens as a folder and anything else closes it.
                            if(!openAtIdle)
                            {
                                if(v != null && !FolderManager.getInstance().isThisOpened(v))
                                {
                                    FolderManager.getInstance().resetBackground((RelativeLayout)v);
                                }
                            }
                            else
                            {
                                ArrayList<String> pkgNames = ButtonTagUtils.wrapperReverseTagForPackageName(tag);
                                if(pkgNames != null && pkgNames.size() > 1)
                                {
                                    FolderManager.getInstance().open(v, pkgNames);
                                }
                                else
                                {
                                    FolderManager.getInstance().close();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private View getButtonByTag(String tag, int row)
    {
        return getButtonInRow(ButtonTagUtils.wrapperReverseTagForRow(tag), ButtonTagUtils.wrapperReverseTagForColumn(tag), row);
    }

    /**
     * For the same row, the button is found by its key tag. Otherwise each of the rowGap passes
     * makes childCount-1 neighbour swaps round the rows, starting at the column's current index,
     * which rotates that column by one row: forward when newRow > originRow, backward otherwise.
     * Example: A, B, C in rows 0..2 at index 0 become B, C, A after one forward pass. The gap is
     * the plain difference, so going from 2 to 0 of three rows takes two backward passes. The
     * button now in the shared row gets label newRow.
     */
    private View getButtonInRow(int originRow, int column, int newRow)
    {
        if(originRow >= 0 && column >= 0 && getShortcutRows() != null)
        {
            int rowGap = Math.abs(originRow - newRow);

            if(originRow == newRow)
            {
                String tag = ButtonTagUtils.wrapperGenerateKeyForAppBtn(originRow, column);
                return ButtonTagUtils.wrapperGetButtonFromTag(getShortcutRows(), ButtonTagUtils.wrapperGenerateTagFromKeyValue(tag, ""));
            }

            View v = null;
            for(int time = 0; time < rowGap; time++)
            {
                int idx = getCurrentRowIdx(column);
                if(newRow > originRow)
                {
                    for (int i = 0; i < getShortcutRows().getChildCount() - 1; i++)
                    {
                        swapButtons(idx, column, 1);
                        idx = getNextIdx(idx, getShortcutRows().getChildCount(), 1);
                    }
                }
                else
                {
                    for (int i = getShortcutRows().getChildCount() - 1; i > 0; i--)
                    {
                        swapButtons(idx, column, -1);
                        idx = getNextIdx(idx, getShortcutRows().getChildCount(), -1);
                    }
                }
            }

            // An exception while reading the shown row leaves v as far as it was read, possibly
            // null.
            try
            {
                ViewGroup rowLayout = (ViewGroup) getShortcutRows().getChildAt(getCurrentRowIdx());
                v = rowLayout.getChildAt(column);
                final String tag = v.getTag() == null ? null : v.getTag().toString();
                final View button = v;

                setRowNumVisibility(button, newRow, false);
            }
            catch (Exception e) {}

            return v;
        }
        return null;
    }

    /**
     * Exchanges the buttons at column col in row and its wrapped neighbour. Both are removed
     * before either is added, because a view cannot be added while it still has a parent. A
     * missing row or button makes this do nothing.
     */
    private void swapButtons(int row, int col, int step)
    {
        LinearLayout rowLayout1 = (LinearLayout) getShortcutRows().getChildAt(row);
        LinearLayout rowLayout2 = (LinearLayout) getShortcutRows().getChildAt(getNextIdx(row, getShortcutRows().getChildCount(), step));

        if(rowLayout1 == null || rowLayout2 == null)
        {
            return;
        }

        View v1 = rowLayout1.getChildAt(col);
        View v2 = rowLayout2.getChildAt(col);

        if(v1 == null || v2 == null)
        {
            return;
        }

        rowLayout1.removeView(v1);
        rowLayout2.removeView(v2);

        rowLayout1.addView(v2, col);
        rowLayout2.addView(v1, col);
    }

    /**
     * Adding max keeps the sum non-negative when inc is -1. Example: idx 0, max 3, inc -1 gives 2;
     * idx 2, inc 1 gives 0. max must be positive, since zero throws ArithmeticException.
     */
    public int getNextIdx(int idx, int max, int inc)
    {
        return (idx + inc + max) % max;
    }

    public synchronized void setRowsVisibility(int visibleRowIdx)
    {
        setRowsVisibility(visibleRowIdx, true);
    }

    /**
     * A negative index expands, showing every row with labels hidden; a non-negative one shrinks
     * to that row and is ignored outside single-row mode. Expanding first lines the columns up on
     * the shared row.
     */
    public synchronized void setRowsVisibility(int visibleRowIdx, boolean runFinishInvisible)
    {
        if(visibleRowIdx >= 0 && !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW))
            return;

        if(visibleRowIdx < 0)
        {
            resetColumnsTo(getCurrentRowIdx(), AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_SINGLE_ROW));
        }

        synchronized (lock)
        {
            SsyLinearLayout shortcutRows = getShortcutRows();

            LogUtils.error("visibleRowIdx : " + visibleRowIdx);

            // An index past the last row falls back to 0, e.g. 5 with three rows.
            if(visibleRowIdx >= shortcutRows.getChildCount())
            {
                visibleRowIdx = 0;
            }

            if(visibleRowIdx >= 0)
            {
                singleRowStatus = SINGLE_ROW_STATUS.SHRINKING;
            }
            else
            {
                singleRowStatus = SINGLE_ROW_STATUS.EXPANDING;
            }

            for (int i = 0; i < shortcutRows.getChildCount(); i++)
            {
                final View v = shortcutRows.getChildAt(i);

                if(visibleRowIdx >= 0)
                {
                    // The kept row is shown, each button's background is reset unless its folder
                    // is open, and each column is either realigned or relabelled.
                    if (i == visibleRowIdx)
                    {
                        if (v.getVisibility() != View.VISIBLE)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    v.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        ViewGroup rowLayout = (ViewGroup) v;
                        for (int col = 0; col < 4; col++)
                        {
                            final RelativeLayout button = (RelativeLayout) rowLayout.getChildAt(col);

                            if(!FolderManager.getInstance().isThisOpened(button))
                            {
                                FolderManager.getInstance().resetBackground(button);
                            }

                            final String tag = button != null && button.getTag() != null ? button.getTag().toString() : null;

                            // A column showing another row goes through getButtonByTag, whose
                            // getButtonInRow swaps the buttons into place.
                            if (getCurrentRowIdx(col) != i)
                            {
                                View mainButton = getButtonByTag(tag, getCurrentRowIdx(col));
                            }
                            else
                            {
                                setRowNumVisibility(button, getCurrentRowIdx(col));
                            }
                        }
                    }
                    else
                    {
                        // Every other row is hidden.
                        if (v.getVisibility() != View.GONE)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    v.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Expanding resets each button's background and hides its label, then shows
                    // the row.
                    ViewGroup rowLayout = (ViewGroup) v;
                    for (int col = 0; col < 4; col++)
                    {
                        final RelativeLayout button = (RelativeLayout) rowLayout.getChildAt(col);
                        final String tag = button.getTag() == null ? null : button.getTag().toString();

                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                FolderManager.getInstance().resetBackground(button);
                                setRowNumVisibility(button, -1);
                            }
                        });

                    }

                    if (v.getVisibility() != View.VISIBLE)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                v.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            // Only a shrink finishes the folder and schedules auto-fold; runFinishInvisible can
            // skip the first.
            if(visibleRowIdx >= 0)
            {
                if(runFinishInvisible)
                {
                    FolderManager.getInstance().finishInvisible(false);
                }

                FoldManager.getInstance().launchAutoFoldOrHideInDelay();
            }

            // Queued after every visibility change above, so the status returns to NONE only once
            // they have been applied.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    WidgetManager.getInstance().updateWidgetSize();

                    // In DRAG mode the drag stops here unless a touch is still in progress.
                    if(expandMode == EXPAND_MODE.DRAG && !MovementManager.getInstance().isTouching())
                    {
                        DragManager.getInstance().stopDrag();
                    }

                    singleRowStatus = SINGLE_ROW_STATUS.NONE;
                }
            });

            // Set at once, not posted, and only after a shrink.
            if(visibleRowIdx >= 0)
            {
                expandMode = EXPAND_MODE.NONE;
            }
        }
    }

    /**
     * Moves the buttons back to the shared row without keeping the old indices, then sets every
     * column to 0 on the handler thread.
     */
    public void resetRows()
    {
        resetColumnsTo(getCurrentRowIdx(), false);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                setCurrentRowIdx(0);
            }
        });
    }

    /**
     * Swipes each column that is off row to it, without folder handling. When single is true, a
     * runnable queued after the swipe's own posts restores the column's old index, so the views
     * move but the stored indices stay and shrink later detects the mismatch.
     */
    public void resetColumnsTo(int row, boolean single)
    {
        for(int col = 0; col < 4; col++)
        {
            if(getCurrentRowIdx(col) != row)
            {
                final int idx = getCurrentRowIdx(col);
                swipeColsTo(col, row, FOLDER_OPEN_TYPE.NONE);

                final int c = col;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(single)
                        {
                            setCurrentRowIdx(c, idx);
                        }
                    }
                });
            }
        }
    }

    /**
     * For each column, a posted runnable builds the tag of the button in the shared row from its
     * stored value and passes it, with the column's index captured now, to getButtonByTag, whose
     * getButtonInRow rotates that column as needed.
     */
    public void revertColumns()
    {
        for(int col = 0; col < 4; col++)
        {
            final int idx = getCurrentRowIdx(col);

            final String tag = ButtonTagUtils.wrapperGenerateKeyForAppBtn(getCurrentRowIdx(), col);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String savedPackages = AppPreferences.getInstance().getString(tag);
                    final View v = getButtonByTag(ButtonTagUtils.wrapperGenerateTagFromKeyValue(tag, savedPackages), idx);
                }
            });

        }
    }

    public void setRowNumVisibility(View v, int row)
    {
        setRowNumVisibility(v, row, false);
    }

    /**
     * row is zero-based and shown one-based, e.g. 0 shows "1". The label is hidden for a negative
     * row, or when the rows are expanding or expanded at the moment the posted runnable runs.
     */
    public void setRowNumVisibility(View v, final int row, boolean error)
    {
        final RelativeLayout button = (RelativeLayout) v;
        if(button == null)
            return;

        int col = ButtonTagUtils.wrapperReverseTagForColumn(button.getTag() == null ? null : button.getTag().toString());

        final TextView textView = (TextView) button.getChildAt(3);

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                if(row >= 0)
                {
                    textView.setText(String.format("%d", row + 1));

                    if (singleRowStatus == SINGLE_ROW_STATUS.EXPANDING || isExpanded())
                    {
                        textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    textView.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * A non-positive count falls back to the saved setting, default 1. Growing inflates rows one
     * by one through the callback, and each new row is wired by createRow; shrinking removes rows
     * from the end. Example: two rows, target 4: inflateRow(2), then inflateRow(3), then nextNum 4
     * reaches the target and onFinished runs.
     */
    public void updateRowCount(int rowCount)
    {
        if(rowCount <= 0)
        {
            rowCount = AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1);
        }

        int childCount = getShortcutRows().getChildCount();

        service.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        if(childCount < rowCount)
        {
            final int target = rowCount;
            WidgetManager.RowCallback callback = new WidgetManager.RowCallback()
            {
                @Override
                public void onRowCreated(View row, int nextRowIdx)
                {
                    ShortcutManager.getInstance().createRow(row, nextRowIdx);
                    int nextNum = nextRowIdx + 1;

                    if(nextNum >= target)
                    {
                        onFinished();
                    }
                    else
                    {
                        WidgetManager.getInstance().inflateRow(nextNum, this);
                    }
                }

                @Override
                public void onFinished()
                {

                }
            };

            WidgetManager.getInstance().inflateRow(childCount, callback);
        }
        else
        {
            // A failing removal is logged and ends the loop, leaving the remaining extra rows in
            // place.
            while(childCount > rowCount)
            {
                View row = getShortcutRows().getChildAt(childCount - 1);

                if(row != null)
                {
                    try
                    {
                        getShortcutRows().removeView(row);
                        childCount--;
                    }
                    catch (Exception e)
                    {
                        LogUtils.error(e);
                        break;
                    }
                }
            }
        }

        // Recomputes the widget size after either branch.
        WidgetSizeManager.getInstance().updateWidgetSize();
    }
    public void updateRowCountInPost(final int rowCount)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateRowCount(rowCount);
            }
        });
    }

    public void updateShortcut(final String buttonTag)
    {
        // get selected apps
        ArrayList<String> pkgs = AppListManager.getInstance().getSelectedApps();

        // The selection is sorted before saving; an empty or null selection clears the button. A
        // preference backup is made in both cases.
        if(pkgs != null && pkgs.size() > 0)
        {
            pkgs = ApplicationUtils.sortPkgStringArrayList(service, pkgs);
            ShortcutManager.getInstance().setNewShortcut(buttonTag, pkgs);
        }
        else
        {
            ShortcutManager.getInstance().clearShortcut(buttonTag);
        }

        AppPreferences.getInstance().createPrefBackup();
    }

    /**
     * The service is replaced on each call, but the index array is created only once, so column
     * positions survive re-initialization.
     */
    public void initialize(Service service)
    {
        ShortcutManager.service = service;

        if(ShortcutManager.columnRowIdx ==null)
        {
            ShortcutManager.currentRowIdx = 0;
            ShortcutManager.columnRowIdx = new int[4];
        }
    }

    /**
     * Only a full clean-up drops the rows container; indices, status and service are kept.
     */
    public void cleanUp(boolean fully)
    {
        if(fully)
        {
            shortcutRows = null;
        }
    }
}
