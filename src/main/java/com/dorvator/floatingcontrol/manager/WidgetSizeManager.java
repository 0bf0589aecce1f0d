/*
 * Sizes the views of a floating overlay widget from one user-chosen scale. A singleton keeps the
 * pixel size of one shortcut button, computed from the stored widget-size preference and the base
 * button dimension. Every size it applies is either a whole multiple of that button
 * (getBtnSizeMultiple) or a dimension resource scaled by the same ratio (getScaledSize). The
 * setters take inflated view trees, find children by fixed index, and rewrite their LayoutParams.
 * updateWidgetSize then pushes the overall width and height to the WindowManager. initialize must
 * run first, because every resource lookup goes through the stored Service.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Service;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AnalogClock;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.utils.LogUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds no per-view state: all sizing depends on the static button size and Service, so any
 * instance computes the same values.
 */
public final class WidgetSizeManager {

    /**
     * Starts at -1 and is only read and written through the Lombok-generated getTempRatio and
     * setTempRatio; no method here uses it.
     */
    @Getter
    @Setter
    private float tempRatio = -1f;

    /**
     * Despite its name, this holds pixels, not a ratio: the base button size times the preference
     * ratio. With a base of 60 px and a ratio of 1.5 it is 90, the side of one button.
     */
    private static float btnSizeRatio;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static WidgetSizeManager instance;

    /**
     * Set by initialize and used by getDimenPixels and updateWidgetSize; it is null until
     * initialize runs.
     */
    private static Service service;

    /**
     * Lazily creates the shared instance, so every manager that calls this gets the same object.
     */
    public static WidgetSizeManager getInstance() {
        if (instance == null) {
            instance = new WidgetSizeManager();
        }
        return instance;
    }

    /**
     * Float version of getScaledSize, for text sizes. The resource value is truncated to whole
     * pixels first and then scaled. With a 90 px button, a 60 px base and a 16 px resource, it
     * returns 24.0.
     */
    private static float getScaledSizeFloat(int resId) {
        return btnSizeRatio / AppConstants.BASE_SHORTCUT_BTN_SIZE *
               getDimenPixels(resId);
    }

    /**
     * Resources.getDimension already converts dp or sp to pixels for the current display; the cast
     * drops the fraction, so 10.75 px becomes 10.
     */
    private static int getDimenPixels(int resId) {
        return (int) service.getResources().getDimension(resId);
    }

    /**
     * Folded, the widget is a 2x2 block of buttons; unfolded, it is four buttons wide. With a 90
     * px button that is 180 or 360 px.
     */
    public int getWidgetWidth() {
        if (FoldManager.getInstance().isFolded()) {
            return getInstance().getBtnSizeMultiple(2);
        } else {
            return getInstance().getBtnSizeMultiple(4);
        }
    }

    /**
     * Unfolded height is three fixed button rows plus the shortcut rows. It counts 3 shortcut rows
     * when ShortcutManager has no row list yet, and the visible row count otherwise. Two visible
     * rows at 90 px give 5 * 90 = 450 px.
     */
    public int getWidgetHeight() {
        if (FoldManager.getInstance().isFolded()) {
            return getInstance().getBtnSizeMultiple(2);
        } else {
            int shortcutRows = ShortcutManager.getInstance().getShortcutRows() == null ? 3 : ShortcutManager.getInstance().getVisibleRowCount();
            return getInstance().getBtnSizeMultiple(3 + shortcutRows);
        }
    }

    /**
     * @return true if the button size changed
     */
    public boolean setBtnSizeRatio(float btnSizeRatio) {
        // Reloads the base size from resources on every call and stores it in the shared
        // AppConstants field. getScaledSize divides by that field, so it has to match the
        // dimension the ratio is applied to.
        AppConstants.BASE_SHORTCUT_BTN_SIZE = (int) service.getResources().getDimension(R.dimen.shortcut_btn_size);
        // Compares the old pixel size with the new one using exact float equality. If the stored
        // size is 60 and the call gives 60 * 1.0, the result is false and callers can skip
        // relayout.
        boolean isChanged = WidgetSizeManager.btnSizeRatio != AppConstants.BASE_SHORTCUT_BTN_SIZE * btnSizeRatio;
        // Stores the product, not the ratio passed in, so later multiples and scaled sizes need
        // only this one field.
        WidgetSizeManager.btnSizeRatio = AppConstants.BASE_SHORTCUT_BTN_SIZE * btnSizeRatio;
        return isChanged;
    }

    /**
     * Must run after the widget view has been added to the WindowManager, because updateViewLayout
     * rejects a view that isn't attached to it.
     */
    public void updateWidgetSize() {
        //-set widget-layout size
        final WindowManager.LayoutParams widgetViewLp = (WindowManager.LayoutParams) WidgetManager.getInstance().getWidgetView()
                                                                  .getLayoutParams();
        // Width and height come from the fold state and row count at the moment of the call, so
        // this must be called again after either changes.
        widgetViewLp.width = getInstance().getWidgetWidth();
        widgetViewLp.height = getInstance().getWidgetHeight();
        // Writes the new size onto the widget view's own params before the window manager
        // relayouts the overlay.
        WidgetManager.getInstance().getWidgetView().setLayoutParams(widgetViewLp);

        //-update widget-overlay
        final WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Relayouts the overlay using the params held by MovementManager, which the window manager
        // applies to the attached view.
        windowManager.updateViewLayout(WidgetManager.getInstance().getWidgetView(),
                                       MovementManager.getInstance().getWidgetParam());
    }

    /**
     * Expects the full widget layout inflated into wV. Each view is found by id or by child index
     * and cast to a fixed type, so reordering children in the layout raises a ClassCastException
     * or a null dereference here.
     */
    public void setWidgetSize(final View wV) {
        //-define-range
        final LinearLayout mainContainer = wV.findViewById(R.id.widget_sll_top);
        final LinearLayout clockLl = wV.findViewById(R.id.widget_ll_clock);
        final LinearLayout editLl = wV.findViewById(R.id.widget_ll_edit);
        final LinearLayout editHighlightLl = wV.findViewById(R.id.widget_ll_edit_highlight);
        final RelativeLayout shortcutFolderRl = wV.findViewById(R.id.widget_rl_folder);
        final RelativeLayout rowPreviewRl = wV.findViewById(R.id.widget_rl_prev);
        final TextView rowNumTv = wV.findViewById(R.id.widget_tv_row_num);

        //-get-resize-value
        final int widgetRowNumSize = getScaledSize(R.dimen.dp_0_5);
        final int widgetSlideRowMargin = getScaledSize(R.dimen.dp_5);
        final int widgetRowNumTextSize = getScaledSize(R.dimen.dp_9);
        final int widgetSlideRowHeight = getScaledSize(R.dimen.dp_10);
        final int rowPreViewMaxHeight = getScaledSize(R.dimen.dp_54);
        final int widgetFolderSize = getScaledSize(R.dimen.dp_100);

        //-widget-top-layout
        mainContainer.getLayoutParams();

        //-arrange-edit-layout view
        final RelativeLayout.LayoutParams editLlLp = (RelativeLayout.LayoutParams) editLl.getLayoutParams();
        // The edit panel covers the 4x3 block of button cells above the shortcut rows.
        editLlLp.width = getBtnSizeMultiple(4);
        editLlLp.height = getBtnSizeMultiple(3);
        editLl.setLayoutParams(editLlLp);

        //-arrange-edit-highlight-layout view
        final RelativeLayout.LayoutParams editHighLightLlLp = (RelativeLayout.LayoutParams) editHighlightLl.getLayoutParams();
        editHighLightLlLp.width = getBtnSizeMultiple(4);
        // The highlight is as tall as the app-row preference in buttons, with 1 row when unset. A
        // preference of 2 at 90 px gives 180 px.
        editHighLightLlLp.height = getBtnSizeMultiple(AppPreferences.getInstance().getInt(AppPreferences.KEY_SETTING_APP_ROW, 1));
        editHighlightLl.setLayoutParams(editHighLightLlLp);

        //-arrange-slide-folder view
        final RelativeLayout.LayoutParams shortcutFolderRlLp = (RelativeLayout.LayoutParams) shortcutFolderRl.getLayoutParams();
        // The folder panel is square, dp_100 scaled by the widget ratio.
        shortcutFolderRlLp.width = widgetFolderSize;
        shortcutFolderRlLp.height = widgetFolderSize;
        shortcutFolderRl.setLayoutParams(shortcutFolderRlLp);

        //-arrange-row-preview view
        final RelativeLayout.LayoutParams rowPreviewRlLp = (RelativeLayout.LayoutParams) rowPreviewRl.getLayoutParams();
        rowPreviewRlLp.height = rowPreViewMaxHeight;
        // Only the left and top margins are scaled; the right and bottom margins are set to zero.
        rowPreviewRlLp.setMargins(widgetSlideRowMargin, widgetSlideRowHeight, 0, 0);
        rowPreviewRl.setLayoutParams(rowPreviewRlLp);

        //-row-preview number label
        final RelativeLayout.LayoutParams rowNumTvLp = (RelativeLayout.LayoutParams) rowNumTv.getLayoutParams();
        rowNumTvLp.width = widgetRowNumTextSize;
        rowNumTvLp.height = widgetRowNumTextSize;
        rowNumTvLp.setMargins(widgetRowNumSize, widgetRowNumSize, widgetRowNumSize, widgetRowNumSize);
        rowNumTv.setLayoutParams(rowNumTvLp);
        // Sizes are already scaled pixels, so COMPLEX_UNIT_PX applies them as is. An sp unit would
        // scale them for the display a second time.
        rowNumTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_8));

        //-content-text-spacing
        final int SHORTCUT_TEXT_SPACING_DP = getScaledSize(R.dimen.dp_5);

        //-edit-layout
        final RelativeLayout editRl = editLl.findViewById(R.id.widget_rl_edit);
        final RelativeLayout quickSettingRl = editLl.findViewById(R.id.widget_rl_details);

        //-buttons-size
        final int buttonSize = getBtnSizeMultiple(4);
        final int txtContentHeight = getScaledSize(R.dimen.dp_50);

        final LinearLayout.LayoutParams editRlLp = (LinearLayout.LayoutParams) editRl.getLayoutParams();
        editRlLp.width = buttonSize;
        editRlLp.height = txtContentHeight;
        editRlLp.setMargins(0, SHORTCUT_TEXT_SPACING_DP, 0, SHORTCUT_TEXT_SPACING_DP);
        editRl.setLayoutParams(editRlLp);

        final LinearLayout.LayoutParams quickSettingRlLp = (LinearLayout.LayoutParams) quickSettingRl.getLayoutParams();
        quickSettingRlLp.width = buttonSize;
        quickSettingRlLp.height = txtContentHeight;
        quickSettingRlLp.setMargins(0, SHORTCUT_TEXT_SPACING_DP, 0, SHORTCUT_TEXT_SPACING_DP);
        quickSettingRl.setLayoutParams(quickSettingRlLp);

        // Sizes the two inner label blocks of each row. See styleLabelLayout for the children it
        // expects.
        styleLabelLayout(editRl);
        styleLabelLayout(quickSettingRl);

        //-shortcut-row
        RelativeLayout allAppsRl;
        RelativeLayout homeRl;
        RelativeLayout dialRl;
        RelativeLayout ringRl;

        // The top container must hold four RelativeLayout cells in this order; only indices 0 to 3
        // are read.
        allAppsRl = (RelativeLayout) mainContainer.getChildAt(0);
        homeRl = (RelativeLayout) mainContainer.getChildAt(1);
        dialRl = (RelativeLayout) mainContainer.getChildAt(2);
        ringRl = (RelativeLayout) mainContainer.getChildAt(3);

        //-shortcut-row-layout
        final LinearLayout.LayoutParams allAppsRlLp = (LinearLayout.LayoutParams) allAppsRl.getLayoutParams();
        // Each shortcut cell is one button square.
        allAppsRlLp.width = getBtnSizeMultiple(1);
        allAppsRlLp.height = getBtnSizeMultiple(1);
        allAppsRl.setLayoutParams(allAppsRlLp);
        final LinearLayout.LayoutParams homeRlLp = (LinearLayout.LayoutParams) homeRl.getLayoutParams();
        homeRlLp.width = getBtnSizeMultiple(1);
        homeRlLp.height = getBtnSizeMultiple(1);
        homeRl.setLayoutParams(homeRlLp);
        final LinearLayout.LayoutParams dialRlLp = (LinearLayout.LayoutParams) dialRl.getLayoutParams();
        dialRlLp.width = getBtnSizeMultiple(1);
        dialRlLp.height = getBtnSizeMultiple(1);
        dialRl.setLayoutParams(dialRlLp);
        final LinearLayout.LayoutParams ringRlLp = (LinearLayout.LayoutParams) ringRl.getLayoutParams();
        ringRlLp.width = getBtnSizeMultiple(1);
        ringRlLp.height = getBtnSizeMultiple(1);
        ringRl.setLayoutParams(ringRlLp);

        // Sizes the icons at indices 0 and 1. The count label at index 2 of allAppsRl and dialRl
        // is a TextView, and in ringRl it is a LinearLayout. styleIconLayout only sizes a
        // ProgressBar at index 2, so these are sized below.
        styleIconLayout(allAppsRl);
        styleIconLayout(homeRl);
        styleIconLayout(dialRl);
        styleIconLayout(ringRl);

        //-shortcut-count
        //-[0]-allAppsRl-#-
        TextView countTV = (TextView) allAppsRl.getChildAt(2);
        int TEXT_COUNT_MARGIN = getScaledSize(R.dimen.dp_0_5);
        int COUNT_W_H = getScaledSize(R.dimen.dp_13);
        float COUNT_TEXT_SIZE = getScaledSizeFloat(R.dimen.sp_8);
        RelativeLayout.LayoutParams countTVLp = (RelativeLayout.LayoutParams) countTV.getLayoutParams();
        countTVLp.width = COUNT_W_H;
        countTVLp.height = COUNT_W_H;
        countTVLp.setMargins(TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN);
        countTV.setLayoutParams(countTVLp);
        countTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, COUNT_TEXT_SIZE);
        //-[2]-dialRl-#-
        countTV = (TextView) dialRl.getChildAt(2);
        // dialRl has two count labels, children 2 and 3, and both are sized alike.
        TextView smsCountTV = (TextView) dialRl.getChildAt(3);
        // Recomputed with the same resources as for allAppsRl, so both dial badges match the
        // all-apps badge.
        TEXT_COUNT_MARGIN = getScaledSize(R.dimen.dp_0_5);
        COUNT_W_H = getScaledSize(R.dimen.dp_13);
        COUNT_TEXT_SIZE = getScaledSizeFloat(R.dimen.sp_8);
        RelativeLayout.LayoutParams phoneCountTVLp = (RelativeLayout.LayoutParams) countTV.getLayoutParams();
        phoneCountTVLp.width = COUNT_W_H;
        phoneCountTVLp.height = COUNT_W_H;
        phoneCountTVLp.setMargins(TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN);
        countTV.setLayoutParams(phoneCountTVLp);
        countTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, COUNT_TEXT_SIZE);
        RelativeLayout.LayoutParams smsCountTVLp = (RelativeLayout.LayoutParams) smsCountTV.getLayoutParams();
        smsCountTVLp.width = COUNT_W_H;
        smsCountTVLp.height = COUNT_W_H;
        smsCountTVLp.setMargins(TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN, TEXT_COUNT_MARGIN);
        smsCountTV.setLayoutParams(smsCountTVLp);
        smsCountTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, COUNT_TEXT_SIZE);
        //-[3]-ringRl-#-
        LinearLayout toolsLl = (LinearLayout) ringRl.getChildAt(2);

        int TOOL_SIZE = getScaledSize(R.dimen.dp_0_5);
        int TOOL_WIDTH = getScaledSize(R.dimen.dp_3_5);
        int TOOL_HEIGHT = getScaledSize(R.dimen.dp_4);
        int TOOL_MARGIN = getScaledSize(R.dimen.dp_5);
        int TOOL_LL_HEIGHT = getScaledSize(R.dimen.dp_10);
        RelativeLayout.LayoutParams toolsLlLp = (RelativeLayout.LayoutParams) toolsLl.getLayoutParams();
        toolsLlLp.height = TOOL_LL_HEIGHT;
        // The top margin uses scaled dp_3_5, held in TOOL_WIDTH, and the bottom margin is zero.
        toolsLlLp.setMargins(TOOL_MARGIN, TOOL_WIDTH, TOOL_MARGIN, 0);
        toolsLlLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolsLl.setLayoutParams(toolsLlLp);
        int childCount = toolsLl.getChildCount();
        // Width 0 with weight 1 splits the row width equally among all tools, whatever their
        // count. Three tools in a 90 px row get 30 px each before margins.
        for (int i = 0; i < childCount; i++) {
            ImageView tool = (ImageView) toolsLl.getChildAt(i);
            LinearLayout.LayoutParams toolsLp = (LinearLayout.LayoutParams) tool.getLayoutParams();
            toolsLp.width = 0;
            toolsLp.height = TOOL_HEIGHT;
            toolsLp.setMargins(TOOL_SIZE, 0, TOOL_SIZE, 0);
            toolsLp.weight = 1;
            tool.setLayoutParams(toolsLp);
        }
        TextView notifyTV = (TextView) ringRl.getChildAt(3);
        // TOOL_SIZE and COUNT_W_H are reused with new values, scaled dp_1_5 and dp_8, for the
        // smaller notify badge.
        TOOL_SIZE = getScaledSize(R.dimen.dp_1_5);
        COUNT_W_H = getScaledSize(R.dimen.dp_8);
        RelativeLayout.LayoutParams notifyTVLp = (RelativeLayout.LayoutParams) notifyTV.getLayoutParams();
        notifyTVLp.width = COUNT_W_H;
        notifyTVLp.height = COUNT_W_H;
        // Margins only on the top and right.
        notifyTVLp.setMargins(0, TOOL_SIZE, TOOL_SIZE, 0);
        notifyTV.setLayoutParams(notifyTVLp);


        //-shortcut-items
        //-[4]-clock-layout
        final LinearLayout clockSideLl = (LinearLayout) clockLl.getChildAt(0);
        final RelativeLayout clockRl = (RelativeLayout) clockLl.getChildAt(1);
        final LinearLayout cameraSideLl = (LinearLayout) clockLl.getChildAt(2);

        //-(4 - 1)-clock-layout
        final LinearLayout.LayoutParams clockSideLlLp = (LinearLayout.LayoutParams) clockSideLl.getLayoutParams();
        // Each side column is one button wide and two buttons tall, matching the clock block's
        // height.
        clockSideLlLp.width = getBtnSizeMultiple(1);
        clockSideLlLp.height = getBtnSizeMultiple(2);
        clockSideLl.setLayoutParams(clockSideLlLp);
        final LinearLayout.LayoutParams cameraSideLlLp = (LinearLayout.LayoutParams) cameraSideLl.getLayoutParams();
        cameraSideLlLp.width = getBtnSizeMultiple(1);
        cameraSideLlLp.height = getBtnSizeMultiple(2);
        cameraSideLl.setLayoutParams(cameraSideLlLp);

        //-(4 - 2)-clock-layout
        final LinearLayout.LayoutParams clockRlLp = (LinearLayout.LayoutParams) clockRl.getLayoutParams();
        // The clock block is a 2x2 button square between the two side columns.
        clockRlLp.width = getBtnSizeMultiple(2);
        clockRlLp.height = getBtnSizeMultiple(2);
        clockRl.setLayoutParams(clockRlLp);

        //-items
        final View amPmView = clockRl.getChildAt(2);
        final View colonView = clockRl.getChildAt(0);
        final TextView hourTV = (TextView) clockRl.getChildAt(1);
        final ProgressBar circularProgressBar = (ProgressBar) clockRl.getChildAt(3);
        final ImageView circleImageView = (ImageView) clockRl.getChildAt(4);

        final LinearLayout temperatureLl = (LinearLayout) clockRl.getChildAt(5);
        final TextView temperatureTv = (TextView) temperatureLl.getChildAt(0);
        final TextView dateTV = (TextView) clockRl.getChildAt(6);
        final AnalogClock analogClock = (AnalogClock) clockRl.getChildAt(7);

        final int DATE_TEXT_PADDING = getScaledSize(R.dimen.dp_1);
        final int DASH_CLOCK_FORMAT_MARGIN = getScaledSize(R.dimen.dp_6);

        final int password_img_size = getScaledSize(R.dimen.dp_7);
        final int CIRCLE_VIEW_WIDTH = getScaledSize(R.dimen.dp_10);
        final int CIRCLE_VIEW_HEIGHT = getScaledSize(R.dimen.dp_11);
        final int AM_PM_WIDTH = getScaledSize(R.dimen.dp_12);

        final int password_img_margin_hor = getScaledSize(R.dimen.dp_20);
        final int password_img_margin_ver = getScaledSize(R.dimen.dp_18);
        final int CIRCLE_VIEW_MARGIN = getScaledSize(R.dimen.dp_16);
        final int CIRCLE_VIEW_MARGIN_BOTTOM = getScaledSize(R.dimen.dp_17);
        final int temperature_margin_top = getScaledSize(R.dimen.dp_23);

        final int circularProgressBarSize = getScaledSize(R.dimen.dp_30);


        //-image-time-layout
        //-[0]-#-am/pm.
        RelativeLayout.LayoutParams amPmTVLayoutParams = (RelativeLayout.LayoutParams) amPmView.getLayoutParams();
        // This view and the next overlay the whole 2x2 clock block.
        amPmTVLayoutParams.width = getBtnSizeMultiple(2);
        amPmTVLayoutParams.height = getBtnSizeMultiple(2);
        amPmView.setLayoutParams(amPmTVLayoutParams);
        //-[1]-#:.
        RelativeLayout.LayoutParams colonTVLayoutParams = (RelativeLayout.LayoutParams) colonView.getLayoutParams();
        colonTVLayoutParams.width = getBtnSizeMultiple(2);
        colonTVLayoutParams.height = getBtnSizeMultiple(2);
        // Each side is inset by scaled dp_16.
        colonTVLayoutParams.setMargins(CIRCLE_VIEW_MARGIN, CIRCLE_VIEW_MARGIN, CIRCLE_VIEW_MARGIN, CIRCLE_VIEW_MARGIN);
        colonView.setLayoutParams(colonTVLayoutParams);
        // The top padding depends on the hour text: exactly "FULL" gets scaled dp_12, and any
        // other text, including empty, gets scaled dp_6. The right padding is scaled dp_1.
        hourTV.setPadding(0, "FULL".equals(hourTV.getText().toString()) ? AM_PM_WIDTH : DASH_CLOCK_FORMAT_MARGIN, DATE_TEXT_PADDING, 0);
        hourTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_35));
        //-[2]#.
        RelativeLayout.LayoutParams circularProgressBarlp = (RelativeLayout.LayoutParams) circularProgressBar.getLayoutParams();
        // The circular progress bar is a square of scaled dp_30.
        circularProgressBarlp.width = circularProgressBarSize;
        circularProgressBarlp.height = circularProgressBarSize;
        circularProgressBar.setLayoutParams(circularProgressBarlp);
        //-[3]-#-record
        RelativeLayout.LayoutParams circleImageViewLayoutParams = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
        circleImageViewLayoutParams.width = CIRCLE_VIEW_WIDTH;
        circleImageViewLayoutParams.height = CIRCLE_VIEW_HEIGHT;
        // Sits scaled dp_17 from the top and scaled dp_20 from the right.
        circleImageViewLayoutParams.setMargins(0, CIRCLE_VIEW_MARGIN_BOTTOM, password_img_margin_hor, 0);
        circleImageView.setLayoutParams(circleImageViewLayoutParams);
        //-[4]-#-temperature
        LinearLayout.LayoutParams temperatureTvLp = (LinearLayout.LayoutParams) temperatureTv.getLayoutParams();
        // temperatureTv lives in a LinearLayout, so its params are LinearLayout.LayoutParams,
        // unlike its RelativeLayout siblings.
        temperatureTvLp.setMargins(0, temperature_margin_top, 0, 0);
        temperatureTv.setLayoutParams(temperatureTvLp);
        temperatureTv.setPadding(0, 0, DATE_TEXT_PADDING, 0);
        temperatureTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_12));
        //-[5]-#-date
        RelativeLayout.LayoutParams dateTVLayoutParams = (RelativeLayout.LayoutParams) dateTV.getLayoutParams();
        // The chained assignment makes the date view a square of scaled dp_7.
        dateTVLayoutParams.height = dateTVLayoutParams.width = password_img_size;
        dateTVLayoutParams.setMargins(password_img_margin_hor, password_img_margin_ver, 0, 0);
        dateTV.setLayoutParams(dateTVLayoutParams);
        //-[6]-#-analog-clock
        RelativeLayout.LayoutParams analogClockLayoutParams = (RelativeLayout.LayoutParams) analogClock.getLayoutParams();
        // The analog clock fills the same 2x2 block as the digital views above.
        analogClockLayoutParams.width = getBtnSizeMultiple(2);
        analogClockLayoutParams.height = getBtnSizeMultiple(2);
        analogClock.setLayoutParams(analogClockLayoutParams);

        // Both side columns hold two one-button cells; see styleItemLayout.
        styleItemLayout(clockSideLl);
        styleItemLayout(cameraSideLl);

        //-folder-all-app
        final RecyclerView folderAppRv = (RecyclerView) shortcutFolderRl.getChildAt(0);
        final ProgressBar folderAppindicator = (ProgressBar) shortcutFolderRl.getChildAt(1);
        int MARGIN_LEFT = getScaledSize(R.dimen.dp_5);
        // Equal padding on all four sides keeps items inset by scaled dp_5.
        folderAppRv.setPadding(MARGIN_LEFT, MARGIN_LEFT, MARGIN_LEFT, MARGIN_LEFT);
        RelativeLayout.LayoutParams folderAppIndicatorLP = (RelativeLayout.LayoutParams) folderAppindicator.getLayoutParams();
        // The loading indicator is one button square.
        folderAppIndicatorLP.width = getBtnSizeMultiple(1);
        folderAppIndicatorLP.height = getBtnSizeMultiple(1);
        folderAppindicator.setLayoutParams(folderAppIndicatorLP);

        //-row-preview
        HorizontalScrollView previewHSV = (HorizontalScrollView) rowPreviewRl.getChildAt(0);

        int STRETCH_FACTOR = getScaledSize(R.dimen.dp_3);
        int MARGIN_OFFSET = getScaledSize(R.dimen.dp_4);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewHSV.getLayoutParams();
        lp.setMargins(STRETCH_FACTOR, MARGIN_OFFSET, STRETCH_FACTOR, MARGIN_OFFSET);
        previewHSV.setLayoutParams(lp);
    }

    /**
     * Sizes one inflated shortcut row: the row itself is four buttons wide by one tall, and every
     * child is one button square. Each child must be a RelativeLayout with five children of the
     * types cast below, at indices 0 to 4.
     */
    public void setRowSize(View row) {
        //-shortcut rows
        final LinearLayout rl = row.findViewById(R.id.app_row_ll);
        final LinearLayout.LayoutParams rlLp = (LinearLayout.LayoutParams) rl.getLayoutParams();
        rlLp.width = getBtnSizeMultiple(4);
        rlLp.height = getBtnSizeMultiple(1);
        rl.setLayoutParams(rlLp);

        //-row-shortcuts
        for (int i = 0; i < rl.getChildCount(); i++) {
            final RelativeLayout shortcutRl = (RelativeLayout) rl.getChildAt(i);
            final LinearLayout.LayoutParams shortcutRlLp = (LinearLayout.LayoutParams) shortcutRl.getLayoutParams();
            shortcutRlLp.width = getBtnSizeMultiple(1);
            shortcutRlLp.height = getBtnSizeMultiple(1);
            shortcutRl.setLayoutParams(shortcutRlLp);

            final ImageView mainIconIV = (ImageView) shortcutRl.getChildAt(0);
            final LinearLayout infoLl = (LinearLayout) shortcutRl.getChildAt(1);
            final TextView notificationIndicatorTV = (TextView) shortcutRl.getChildAt(2);
            final TextView batteryTv = (TextView) shortcutRl.getChildAt(3);
            final ProgressBar indicatorPB = (ProgressBar) shortcutRl.getChildAt(4);

            // Computed inside the loop, so each cell gets the same values recomputed.
            final int generalMargin = getScaledSize(R.dimen.dp_0_5);
            final int batteryTvWidth = getScaledSize(R.dimen.dp_10);
            final int notificationIndicatorTV_W_H = getScaledSize(R.dimen.dp_13);
            final int indicatorWidthHeight = getScaledSize(R.dimen.dp_34);

            //-main-icon
            final RelativeLayout.LayoutParams mainIconIVLp = (RelativeLayout.LayoutParams) mainIconIV.getLayoutParams();
            // The icon, info layout and progress bar share the scaled dp_34 square, so they stack
            // exactly over each other.
            mainIconIVLp.width = indicatorWidthHeight;
            mainIconIVLp.height = indicatorWidthHeight;
            mainIconIVLp.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
            mainIconIV.setLayoutParams(mainIconIVLp);

            //-info-layout
            final RelativeLayout.LayoutParams infoLlLp = (RelativeLayout.LayoutParams) infoLl.getLayoutParams();
            infoLlLp.width = indicatorWidthHeight;
            infoLlLp.height = indicatorWidthHeight;
            infoLlLp.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
            infoLl.setLayoutParams(infoLlLp);

            //-notification-indicator
            final RelativeLayout.LayoutParams notificationIndicatorTVLp = (RelativeLayout.LayoutParams) notificationIndicatorTV.getLayoutParams();
            notificationIndicatorTVLp.width = notificationIndicatorTV_W_H;
            notificationIndicatorTVLp.height = notificationIndicatorTV_W_H;
            notificationIndicatorTVLp.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
            notificationIndicatorTV.setLayoutParams(notificationIndicatorTVLp);
            // The notification badge text is scaled sp_9, one step above the battery text's sp_8.
            notificationIndicatorTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_9));

            //-battery-tv
            final RelativeLayout.LayoutParams batteryTvLp = (RelativeLayout.LayoutParams) batteryTv.getLayoutParams();
            batteryTvLp.width = batteryTvWidth;
            batteryTvLp.height = batteryTvWidth;
            batteryTvLp.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
            batteryTv.setLayoutParams(batteryTvLp);
            batteryTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_8));

            //-indicator-progress-bar
            final RelativeLayout.LayoutParams indicatorPBLp = (RelativeLayout.LayoutParams) indicatorPB.getLayoutParams();
            indicatorPBLp.width = indicatorWidthHeight;
            indicatorPBLp.height = indicatorWidthHeight;
            indicatorPBLp.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
            indicatorPB.setLayoutParams(indicatorPBLp);

        }
    }

    /**
     * The view must be a LinearLayout of rows, each a LinearLayout of ImageViews. It becomes a
     * square of scaled dp_34 with 12 dp icons inside.
     */
    public void setFolderMiniViewSize(View view) {

        final LinearLayout _3x3Ll = (LinearLayout) view;
        final int GAP_0_5 = getScaledSize(R.dimen.dp_0_5);
        final int GAP_1_5 = getScaledSize(R.dimen.dp_1_5);
        final int GAP_2 = getScaledSize(R.dimen.dp_2);
        final int GAP_4 = getScaledSize(R.dimen.dp_4);
        final int ICON_12 = getScaledSize(R.dimen.dp_12);
        final int ICON_34 = getScaledSize(R.dimen.dp_34);
        final LinearLayout.LayoutParams _3x3LlPara = (LinearLayout.LayoutParams) _3x3Ll.getLayoutParams();
        _3x3LlPara.width = ICON_34;
        _3x3LlPara.height = ICON_34;
        _3x3LlPara.setMargins(GAP_0_5, GAP_0_5, GAP_0_5, GAP_0_5);
        _3x3Ll.setLayoutParams(_3x3LlPara);
        // Only the bottom padding is set, at scaled dp_1_5, and it replaces any earlier padding on
        // the other sides.
        _3x3Ll.setPadding(0, 0, 0, GAP_1_5);

        for (int i = 0; i < _3x3Ll.getChildCount(); i++) {
            LinearLayout _3Ll = (LinearLayout) _3x3Ll.getChildAt(i);
            LinearLayout.LayoutParams _3LlPara = (LinearLayout.LayoutParams) _3Ll.getLayoutParams();
            // The first row is scaled dp_4 below the top; each later row is scaled dp_2 below the
            // one before.
            int topMargin = i == 0 ? GAP_4 : GAP_2;
            _3LlPara.setMargins(0, topMargin, 0, 0);
            _3Ll.setLayoutParams(_3LlPara);
            for (int j = 0; j < _3Ll.getChildCount(); j++) {
                ImageView iv = (ImageView) _3Ll.getChildAt(j);
                LinearLayout.LayoutParams ivPara = (LinearLayout.LayoutParams) iv.getLayoutParams();
                ivPara.width = ivPara.height = ICON_12;
                // Only the first column differs: it gets scaled dp_4 on the left and dp_1_5 on the
                // right. Every other column gets dp_1_5 on the left and dp_4 on the right. In a
                // 3x3 grid the middle and last icons get the same margins.
                int leftMargin = j == 0 ? GAP_4 : GAP_1_5;
                int rightMargin = j == 0 ? GAP_1_5 : GAP_4;
                ivPara.setMargins(leftMargin, 0, rightMargin, 0);
                iv.setLayoutParams(ivPara);
            }
        }
    }

    /**
     * Takes one folder item cell. Its params are cast to RecyclerView.LayoutParams, so the view
     * must already be a child of a RecyclerView. It needs an ImageView, a name TextView and a
     * count TextView at indices 0 to 2.
     */
    public void setFolderItemCol(RelativeLayout recyclerView) {
        int GAP_3 = getScaledSize(R.dimen.dp_3);
        int GAP_5 = getScaledSize(R.dimen.dp_5);
        int ITEM_SIZE = getScaledSize(R.dimen.dp_44);
        recyclerView.setPadding(0, GAP_5, 0, GAP_3);
        RecyclerView.LayoutParams itemPara = (RecyclerView.LayoutParams) recyclerView.getLayoutParams();
        // Only the width is fixed, at scaled dp_44; the height is left as set.
        itemPara.width = ITEM_SIZE;
        recyclerView.setLayoutParams(itemPara);

        ImageView iv = (ImageView) recyclerView.getChildAt(0);
        TextView nameTV = (TextView) recyclerView.getChildAt(1);
        TextView countView = (TextView) recyclerView.getChildAt(2);

        int ICON_GAP = getScaledSize(R.dimen.dp_0_5);
        int TEXT_PADDING = getScaledSize(R.dimen.dp_1);
        int TV_SIZE = getScaledSize(R.dimen.dp_14);
        int TV_WIDTH = getScaledSize(R.dimen.dp_35);

        RelativeLayout.LayoutParams ivPara = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        // The icon is a square of scaled dp_35, and the name below it is capped to the same width.
        ivPara.width = ivPara.height = TV_WIDTH;
        iv.setLayoutParams(ivPara);

        RelativeLayout.LayoutParams textPara = (RelativeLayout.LayoutParams) nameTV.getLayoutParams();
        textPara.setMargins(0, TEXT_PADDING, 0, 0);
        nameTV.setLayoutParams(textPara);
        nameTV.setMaxWidth(TV_WIDTH);
        nameTV.setPadding(0, 0, 0, TEXT_PADDING);
        nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_8));

        RelativeLayout.LayoutParams countPara = (RelativeLayout.LayoutParams) countView.getLayoutParams();
        // The count badge is a square of scaled dp_14.
        countPara.width = countPara.height = TV_SIZE;
        countPara.setMargins(ICON_GAP, ICON_GAP, ICON_GAP, ICON_GAP);
        countView.setLayoutParams(countPara);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_9));
    }

    /**
     * Scales a dimension resource by the current button size relative to the base button size.
     */
    public int getScaledSize(int dimenID) {
        // The button size over the base size equals the preference ratio, so this scales a
        // resource's pixel value by that ratio. With a 90 px button, a 60 px base and a 20 px
        // resource, it returns 30.
        return (int) ((btnSizeRatio / AppConstants.BASE_SHORTCUT_BTN_SIZE) * getDimenPixels(dimenID));
    }

    /**
     * Truncates after multiplying, so a 90.6 px button gives 362 for four buttons, not 4 * 90 =
     * 360.
     */
    public int getBtnSizeMultiple(int multiples) {
        return (int) ((float) multiples * btnSizeRatio);
    }

    /**
     * Takes a label row whose first two children are RelativeLayouts, each with a TextView at
     * index 0. The local names repeat the caller's names but refer to these inner children.
     */
    private void styleLabelLayout(final RelativeLayout rl) {
        RelativeLayout editRl = (RelativeLayout) rl.getChildAt(0);
        RelativeLayout quickSettingRl = (RelativeLayout) rl.getChildAt(1);

        int GAP_5 = getScaledSize(R.dimen.dp_5);
        int SIDE_W = getScaledSize(R.dimen.dp_64);

        TextView editTV = (TextView) editRl.getChildAt(0);
        TextView quickSettingTV = (TextView) quickSettingRl.getChildAt(0);


        //-(3 - 1)-edit-label-layout
        RelativeLayout.LayoutParams editRlLp = (RelativeLayout.LayoutParams) editRl.getLayoutParams();
        // The first label block gets a fixed width of scaled dp_64 and a left gap. The second
        // keeps its width and gets gaps on both sides.
        editRlLp.width = SIDE_W;
        editRlLp.setMargins(GAP_5, 0, 0, 0);
        editRl.setLayoutParams(editRlLp);
        RelativeLayout.LayoutParams quickSettingRlLp = (RelativeLayout.LayoutParams) quickSettingRl.getLayoutParams();
        quickSettingRlLp.setMargins(GAP_5, 0, GAP_5, 0);
        quickSettingRl.setLayoutParams(quickSettingRlLp);

        // Both labels use the same scaled sp_14 size, applied in pixels.
        editTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_14));
        quickSettingTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSizeFloat(R.dimen.sp_14));

    }

    /**
     * Expects two RelativeLayout cells at indices 0 and 1, each made one button square and then
     * given its icon sizes.
     */
    private void styleItemLayout(final LinearLayout shortcutLl) {
        //-items
        RelativeLayout appNameRl = (RelativeLayout) shortcutLl.getChildAt(0);
        RelativeLayout batteryRl = (RelativeLayout) shortcutLl.getChildAt(1);

        //-item view
        final LinearLayout.LayoutParams appNameRlLp = (LinearLayout.LayoutParams) appNameRl.getLayoutParams();
        appNameRlLp.width = getBtnSizeMultiple(1);
        appNameRlLp.height = getBtnSizeMultiple(1);
        appNameRl.setLayoutParams(appNameRlLp);
        final LinearLayout.LayoutParams batteryRlLp = (LinearLayout.LayoutParams) batteryRl.getLayoutParams();
        batteryRlLp.width = getBtnSizeMultiple(1);
        batteryRlLp.height = getBtnSizeMultiple(1);
        batteryRl.setLayoutParams(batteryRlLp);

        styleIconLayout(appNameRl);
        styleIconLayout(batteryRl);
    }

    /**
     * Expects ImageViews at indices 0 and 1. The main icon is scaled dp_34 with small margins; the
     * second is scaled dp_24, and its margins are left as they are.
     */
    private void styleIconLayout(final RelativeLayout rl) {


        final ImageView mainIconIV = (ImageView) rl.getChildAt(0);
        final ImageView notificationIndicatorTV = (ImageView) rl.getChildAt(1);

        final int generalMargin = getScaledSize(R.dimen.dp_0_5);
        final int batteryTvWidth = getScaledSize(R.dimen.dp_34);
        final int notificationIndicatorTV_W_H = getScaledSize(R.dimen.dp_34);
        final int indicatorWidthHeight = getScaledSize(R.dimen.dp_24);

        //-main-icon
        final RelativeLayout.LayoutParams mainIconIVLp = (RelativeLayout.LayoutParams) mainIconIV.getLayoutParams();
        mainIconIVLp.width = notificationIndicatorTV_W_H;
        mainIconIVLp.height = notificationIndicatorTV_W_H;
        mainIconIVLp.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
        mainIconIV.setLayoutParams(mainIconIVLp);

        //-second icon
        final RelativeLayout.LayoutParams notificationIndicatorTVLp = (RelativeLayout.LayoutParams) notificationIndicatorTV.getLayoutParams();
        notificationIndicatorTVLp.width = indicatorWidthHeight;
        notificationIndicatorTVLp.height = indicatorWidthHeight;
        notificationIndicatorTV.setLayoutParams(notificationIndicatorTVLp);


        // Index 2 is optional and only a ProgressBar is sized here, to the main icon's size. Any
        // other view at that index is left for the caller to size.
        if (rl.getChildCount() > 2) {
            final View itemCountIndicator = rl.getChildAt(2);
            if (itemCountIndicator instanceof ProgressBar) {
                final ProgressBar indicatorPB = (ProgressBar) rl.getChildAt(2);

                //-indicator-progress-bar
                final RelativeLayout.LayoutParams indicatorPBLp = (RelativeLayout.LayoutParams) indicatorPB.getLayoutParams();
                indicatorPBLp.width = batteryTvWidth;
                indicatorPBLp.height = batteryTvWidth;
                indicatorPBLp.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
                indicatorPB.setLayoutParams(indicatorPBLp);
            }
        }

    }

    /**
     * Stores the Service before reading the preference, because setBtnSizeRatio needs it for the
     * resource lookup. The default ratio is 1.0, the base button size.
     */
    public void initialize(Service service) {
        WidgetSizeManager.service = service;

        try {
            setBtnSizeRatio(AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1.0f));
        } catch (Exception e) {
            // On failure the stored preference is reset to 1. The button size in memory keeps its
            // previous value until setBtnSizeRatio succeeds again.
            LogUtils.error(e);
            AppPreferences.getInstance().putFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1f);
        }
    }

    /**
     * Reloads the button size from the preference with the same fallback as initialize. It uses
     * the Service stored earlier and ignores isRecycle.
     */
    public void cleanUp(boolean isRecycle) {
        try {
            setBtnSizeRatio(AppPreferences.getInstance().getFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1.0f));
        } catch (Exception e) {
            LogUtils.error(e);
            AppPreferences.getInstance().putFloat(AppPreferences.KEY_SETTING_WIDGET_SIZE, 1f);
        }
    }
}
