package com.dorvator.floatingcontrol.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.InvisibleActivity;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.manager.FolderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 인텐트 관련 util funcion 모음
 */
public final class IntentUtils {

    /**
     * flag 처리후 intent 실행
     * @param context context
     * @param intent 실행할 인텐트
     * @param isFromFolder 폴더에서 실행 여부
     * @return 인텐트 실행 성공 여부
     */
    public static boolean launchIntentWithFlags(Context context, Intent intent, boolean isFromFolder) {
        // A null intent is reported to the user as "no app" and counts as a failed launch; nothing
        // is sent.
        if (intent == null) {
            ToastUtils.showToast(context, context.getString(R.string.no_app));
            return false;
        }
        // activity로 실행된 application을 closeall하기 위해 component를 얻어둔다
        ComponentName compName = intent.getComponent();

        if (isFromFolder) {
            // From a folder only the component is kept, so the original action, data, categories,
            // extras and flags are dropped and the app starts fresh at that component.
            intent = new Intent().setComponent(compName);
        } else {
            Set<String> categories = intent.getCategories();
            // resolveActivity returns null when no activity handles the intent; isOwnApp is then
            // false.
            ComponentName currentApp = intent.resolveActivity(context.getPackageManager());

            // 실행앱이 홈 런처인 경우
            boolean isLauncher = categories != null && categories.contains(Intent.CATEGORY_HOME);
            // 실행앱이 이 앱 자신인 경우
            boolean isOwnApp = currentApp != null && "com.dorvator.floatingcontrol".equals(currentApp.getPackageName());
            // 홈 런처나 이 앱 자신이 아닐때에만 기존 태스크를 비우고 실행한다
            if (!isLauncher && !isOwnApp) {
                // CLEAR_TASK only takes effect together with NEW_TASK, which is added below on
                // every path.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        // Every launch runs in a new task, including folder launches, whose rebuilt intent carries
        // no other flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 액티비티가 없는 경우 null pointerexception
        try {
            // Sent through a PendingIntent with request code 130. FLAG_CANCEL_CURRENT cancels any
            // earlier matching PendingIntent, so the extras of this intent are the ones delivered.
            PendingIntent.getActivity(context, 130, intent, PendingIntent.FLAG_CANCEL_CURRENT).send();
        } catch (Exception e) {
            // On any failure the folder cleanup and status bar collapse below are skipped, and
            // false is returned.
            ToastUtils.showToast(MainApplication.getContext(), context.getString(R.string.no_app));
            LogUtils.error(e);
            return false;
        }
        // 폴더에서 실행시스는 무조건 insivisible 닫기
        if (isFromFolder) {
            // 닫아야 하는 activity가 있다면 진행
            if (FolderManager.getInstance().shouldFinishInvisible()) {

                com.dorvator.floatingcontrol.manager.ActivityManager2.getInstance().closeAllActivitiesExcept(InvisibleActivity.class);
            } else {
                // insivisible을 닫지는 않지만 insivisbile activity를 제외한 activity가 있다면 정리함
                com.dorvator.floatingcontrol.manager.ActivityManager2.getInstance().closeAllActivities();
            }

            // 인텐트 실행후 이전앱 초기화가 필요하
            if (com.dorvator.floatingcontrol.manager.PrevAppManager.getInstance().getPrevIdx() != 0) {
                // The previous-app button is reset only for folder launches, and only when its
                // index is not already 0.
                com.dorvator.floatingcontrol.manager.PrevAppManager.getInstance().resetPrevButton(false);
            }
        }
        // statusbar가 열려 있을 경우 닫기
        UiUtils.collapseStatusbar(context);

        // True means the PendingIntent was sent without an exception, not that the activity is
        // already visible.
        return true;
    }

    /**
     * Lists activities that handle VIEW on a bare "sms:" URI. Returns a new list, empty when there
     * are none.
     */
    public static ArrayList<ResolveInfo> getSmsApplist(Context context) {
        ArrayList<ResolveInfo> pkgList;
        Intent smsintent = new Intent(Intent.ACTION_VIEW);
        smsintent.setData(Uri.parse("sms:"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> smsApps = pm.queryIntentActivities(smsintent, 0);
        pkgList = new ArrayList<>();
        pkgList.addAll(smsApps);
        return pkgList;
    }

    public static ArrayList<ResolveInfo> getIntentListsforIntent(Context context, Intent intent){
        // 인텐트가 없으면 appicker도 필요없음
        if (intent == null) {
            // Callers must handle both a null result here and an empty list below.
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        ArrayList<ResolveInfo> pkgList;
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        pkgList = new ArrayList<>();
        pkgList.addAll(resolveInfos);
        return pkgList;
    }

    /**
     * Lists activities that can handle an image-capture request; the list is empty when there are
     * none.
     */
    public static ArrayList<ResolveInfo> getCameraAppList(Context context){
        ArrayList<ResolveInfo> pkgList;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        pkgList = new ArrayList<>();
        pkgList.addAll(resolveInfos);

        return pkgList;
    }

    public static void launchApplicationDetailsIntent(Context context, String packagename, boolean isForce){
        // 패키지 이름이 없으면 실행 패스
        if (TextUtils.isEmpty(packagename)) {
            return;
        }
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + packagename);
        intent.setData(uri);
        // The launch result is ignored, so the activity cleanup below runs even when no settings
        // screen opened.
        launchIntentWithFlags(context, intent, false);
        
        // 설정앱 창 최상위로 오기위해 insivsibleActivity 닫기
        com.dorvator.floatingcontrol.manager.ActivityManager2.getInstance().closeAllActivitiesExcept(InvisibleActivity.class);

        // 강제로 앱 설정창을 열었다면isForce == true 인거고, shouldFinishInvisible가 true가 리턴 되었다면 invisible을 무시하고 닫아야 한다
        if (isForce && FolderManager.getInstance().shouldFinishInvisible(true)) {
            // InvisibleActivity is finished only when the caller forces it and FolderManager
            // agrees.
            FolderManager.getInstance().finishInvisible(true);
        }
        
    }

    public static void launchApplicationDeleteIntent(Context context, String packagename, boolean isForce){
        // 패키지 이름이 없으면 실행 패스
        if (TextUtils.isEmpty(packagename)) {
            return;
        }

        Uri packageUri = Uri.parse("package:" + packagename);

        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        // Unlike the details screen, here the forced finish runs before the other activities are
        // closed.
        launchIntentWithFlags(context, uninstallIntent, false);

        // 강제로 앱 삭제창을 열었다면 isForce == true 인거고, shouldFinishInvisible가 true가 리턴 되었다면 invisible을 무시하고 닫아야 한다
        if (isForce && FolderManager.getInstance().shouldFinishInvisible(true)) {
            FolderManager.getInstance().finishInvisible(true);
        }

        // 설정앱 창 최상위로 오기위해 insivsibleActivity 닫기
        com.dorvator.floatingcontrol.manager.ActivityManager2.getInstance().closeAllActivitiesExcept(InvisibleActivity.class);
    }

    /**
     * 새 태스크로 실행하면서 기존 태스크를 비우도록 flag 추가
     * @param intent 실행할 intent로 설정할 intent
     */
    public static void addFlagForSingleActivity(Intent intent){
        // CLEAR_TASK needs NEW_TASK to have any effect, so the two flags are added together.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * intent_action_appear intent 리턴 intent 리턴할때 flag와 action 모두 넣어준다
     * @param context
     * @return 플래그와 액션이 설정된 intent
     */
    public static Intent getAppearIntent(Context context) {
        // setFlags replaces every flag, so the returned intent carries CLEAR_TOP only.
        return new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction(AppConstants.ACTION_APPEAR);
    }

    /**
     * RESTART_APP intent 리턴 intent 리턴할때 flag와 action 모두 넣어준다
     * @param context
     * @return 플래그와 액션이 설정된 intent
     */
    public static Intent getRestartIntent(Context context) {
        return new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction(AppConstants.ACTION_RESTART);
    }

    /**
     * RECOVER_SERVICE intent 리턴 intent 리턴할때 flag와 action 모두 넣어준다
     * @param context
     * @return 플래그와 액션이 설정된 intent
     */
    public static Intent getRecoverIntent(Context context) {
        return new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction(AppConstants.ACTION_RECOVER);
    }


    /**
     * 메시지 출력을 위한 insivisbleActivity 생성하는 intent 반환
     * @param context context
     * @param msg message
     * @return 메시지 실행하는 intent
     */
    public static Intent getMsgIntent(final Context context, String msg) {
        // Dismissing the dialog brings the service back; the positive and negative buttons add
        // nothing beyond that.
        Intent intent = InvisibleActivity.getInvisibleActivityIntent(context,
                InvisibleActivity.MODE.DIALOG_MSG.getValue(),
                msg,
                context.getString(R.string.label_ok),
                null,
                new InvisibleActivity.DialogListener() {
                    @Override
                    public void onDismiss(InvisibleActivity activity) {
                        LaunchUtils.showService(context);
                    }

                    @Override
                    public void onPositive(InvisibleActivity activity) {

                    }

                    @Override
                    public void onNegative(InvisibleActivity activity) {

                    }
                });
        // Replaces whatever flags the returned intent carried with CLEAR_TOP only.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


}
