/*
 * Static helpers around the AndroidUtilCode library, Aria and UpdateAppUtils: utility setup,
 * runtime permission requests, app version lookup and in-app update. Update work is gated on write
 * access to external storage. checkAndUpdate checks that permission first, and updateApp requests
 * it again through PermissionUtils before building the UpdateAppUtils request. The version getters
 * and PermissionUtils calls go through the library's Utils, which initUtils sets up with the
 * Application.
 */
package com.veldadex.ddlm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.arialyy.aria.core.Aria;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.Utils;

import util.UpdateAppUtils;

public class Tools {

    /**
     * Casts the application context to Application, so this works with any Context of the app,
     * including an Activity.
     */
    public static void initUtils(Context context){
        Utils.init((Application) context.getApplicationContext());
    }

    /**
     * 申请存储权限后按最新的版本信息更新应用
     *
     * @param main
     * @param url
     * @param code
     * @param name
     * @param updateInfo
     * @param isForce
     * 是否强制更新
     */
    private static void updateApp(final Activity main,
                                  final String url,
                                  final int code, final String name,
                                  final String updateInfo,final boolean isForce
    ) {

        // Even when the caller has already checked the permission, this request runs again; only
        // its grant callback starts the update.
        PermissionUtils.permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // Hands the server-side version code, name, APK location, notes and force
                        // flag to UpdateAppUtils, which decides from them whether to update.
                        UpdateAppUtils.from(main)
                                .serverVersionCode(code)
                                .serverVersionName(name)
                                .apkPath(url)
                                .updateInfo(updateInfo)
                                .isForce(isForce)
                                .needFitAndroidN(false)
                                .downloadBy(1004)
                                .update();

                    }

                    @Override
                    public void onDenied() {

                    }
                })
                .request();

    }


    /**
     * The update is only started when storage write permission is already available. Otherwise the
     * system dialog is shown and this call returns; nothing here resumes the update after the user
     * answers.
     */
    public static void checkAndUpdate(Activity activity,final String url,final int code,final String name,final String updateInfo,final boolean isForce){
        // Before Android 6.0 (API 23), manifest permissions are granted at install time, so no
        // runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            updateApp(activity,url,code, name, updateInfo,isForce);
        } else {
            int storagePermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                updateApp(activity,url,code, name, updateInfo,isForce);
            } else{
                //权限还没有授予，需要在这里写申请权限的代码
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

    }

    public static void GetQX() {

        PermissionUtils.permission("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA",
                "android.permission.SYSTEM_ALERT_WINDOW")
                .callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {

            }
        })
                .request();
    }

   public static String getVersionName(){
        return AppUtils.getAppVersionName();
    }

    /**
     * Aria is initialised with the application context before the Up instance is built. The String
     * that Up.start gives for downloadUrl is returned as is.
     */
    public static String Up(Context context,String downloadUrl){
        Aria.init(context.getApplicationContext());

       return new Up(context.getApplicationContext()).start(downloadUrl);


    }

    public static int getVersionCode(){
        return AppUtils.getAppVersionCode();
    }



    /**
     * Requests the given permissions and reports the outcome to callBack, which may be null; the
     * result is logged either way.
     */
    public static void permission(String[] permissions,CallBack callBack){

        PermissionUtils.permission(permissions)
                .callback(new PermissionUtils.SimpleCallback() {

                    @Override
                    public void onGranted() {
                        // isNotEmpty is false for null, so a null callBack is skipped instead of
                        // throwing.
                        if (ObjectUtils.isNotEmpty(callBack)){
                            callBack.success();
                        }
                        LogUtils.i("权限请求成功！");
                    }

                    @Override
                    public void onDenied() {
                        if (ObjectUtils.isNotEmpty(callBack)){
                            callBack.failure();
                        }
                        LogUtils.i("权限请求失败！");
                    }
                })
                .request();
    }

    public void checkFloatPermission(String downloadurl,Context context) {
    }
    /**
     * Receives the outcome of permission(): success after a grant, failure after a denial.
     */
    interface CallBack{
        void success();
        void failure();
    }
}
