/*
 * Static helpers that check Android runtime permissions, special settings-based access and GPS
 * state. When something is missing, they launch the system prompt or the settings screen. The
 * runtime-permission methods share one pattern: build a list, drop the entries already granted,
 * request any that remain under a request code, and return false. True means everything was
 * already granted. The settings-based methods start an activity for result and return false.
 * Either way, the outcome arrives later in the activity's permission-result or activity-result
 * callback, keyed by the codes declared here. verifyPermissions is meant for checking the grant
 * array in that callback.
 */
package com.zalletia.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PermissionUtils {

    /**
     * These are the request codes the result callbacks receive, so each value must stay distinct
     * to tell the requests apart. The overlay request in checkDrawOverlays uses the literal 2000,
     * which is not among them.
     */
    public static final int REQUEST_CAMERA_PERMISSIONS         = 1001;
    public static final int REQUEST_MEDIA_PERMISSIONS          = 1002;
    public static final int REQUEST_PHOTO_PERMISSIONS          = 1003;
    public static final int REQUEST_DOCUMENT_PERMISSIONS       = 1004;
    public static final int REQUEST_PACKAGE_PERMISSIONS        = 1005;
    public static final int REQUEST_PROGRAM_PERMISSIONS        = 1006;
    public static final int REQUEST_LOCATION_PERMISSIONS       = 1007;
    public static final int REQUEST_LOCATION_SETTINGS          = 1008;
    public static final int REQUEST_SHARE_PERMISSIONS          = 1009;
    public static final int REQUEST_SPEAKER_PERMISSIONS        = 1010;
    public static final int REQUEST_CAMERA_LOCATION_PERMISSIONS= 1011;
    public static final int REQUEST_GPS_PERMISSIONS            = 1012;
    public static final int REQUEST_NFC_PERMISSIONS            = 1013;
    public static final int REQUEST_VIDEO_MANAGER_PERMISSIONS  = 3111;
    public static final int REQUEST_CAMERA_MANAGER_PERMISSIONS = 3110;
    public static final int REQUEST_DOCUMENT_MANAGER_PERMISSIONS = 3112;


    //==========================Life permission====================
    public static boolean requestCameraLocationPermissions(Activity activity,Boolean needCamera) {
        // A copy-on-write list iterates over a snapshot, so the loop below can remove granted
        // entries while iterating. An ArrayList would throw ConcurrentModificationException here.
        List<String> permissions = new CopyOnWriteArrayList<>();
        //摄像头查扫码使用
        if (needCamera) {
            // CAMERA is added only when needCamera is true. Coarse location is always checked.
            permissions.add(Manifest.permission.CAMERA);
        }
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        for (String permission : permissions) {
            // Each permission is checked against the application context. The result is either
            // PERMISSION_GRANTED or PERMISSION_DENIED.
            int permissionState = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);

            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                permissions.remove(permission);
            }
        }

        // Example: needCamera is true, camera is already granted and coarse location is not. Then
        // params is just [ACCESS_COARSE_LOCATION], it is requested under 1011, and the method
        // returns false.
        if (!permissions.isEmpty()) {
            String[] params = new String[permissions.size()];
            permissions.toArray(params);
            // requestPermissions returns immediately and the user's answer arrives asynchronously.
            // A false return therefore means "pending", not "denied".
            ActivityCompat.requestPermissions(activity, params, REQUEST_CAMERA_LOCATION_PERMISSIONS);
            return false;
        }

        return true;
    }
    /**
     * 检查授权情况
     * @param activity
     * @return
     */
    public static boolean requestSpeakerPermissions(Activity activity) {
        List<String> permissions = new CopyOnWriteArrayList<>();

        // The list has only one entry, RECORD_AUDIO, so this returns true exactly when recording
        // is already granted.
        permissions.add(Manifest.permission.RECORD_AUDIO);

        for (String permission : permissions) {
            int permissionState = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);

            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                permissions.remove(permission);
            }
        }

        if (!permissions.isEmpty()) {
            String[] params = new String[permissions.size()];
            permissions.toArray(params);
            ActivityCompat.requestPermissions(activity, params, REQUEST_SPEAKER_PERMISSIONS);
            return false;
        }

        return true;
    }
    /**
     * 检查摄像头授权情况
     * @param activity
     * @return
     */
    public static boolean requestCameraPermissions(Activity activity) {
        List<String> permissions = new CopyOnWriteArrayList<>();

        // This follows the same pattern with CAMERA alone, under REQUEST_CAMERA_PERMISSIONS.
        permissions.add(Manifest.permission.CAMERA);

        for (String permission : permissions) {
            int permissionState = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);

            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                permissions.remove(permission);
            }
        }

        if (!permissions.isEmpty()) {
            String[] params = new String[permissions.size()];
            permissions.toArray(params);
            ActivityCompat.requestPermissions(activity, params, REQUEST_CAMERA_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * android11新增权限
     * 管理所有文件需要文件管理器的单独权限框
     * @param activity
     * @param requestCode
     * @return
     */
    public static boolean requestStorageManager(Activity activity ,int requestCode) {
        // Below Android 11 there is no all-files-access setting, so the method returns true
        // without any check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(!Environment.isExternalStorageManager()){
                try {
                    // The settings page opened is the one for the package named in this literal,
                    // not for activity.getPackageName().
                    Uri uri = Uri.parse("package:com.zalletia.hisenseshare");
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                    activity.startActivityForResult(intent, requestCode);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * android13新增权限
     * 安卓13读取文件方式改变,需要授权 READ_MEDIA_AUDIO READ_MEDIA_IMAGES;READ_MEDIA_VIDEO
     * @return
     */
    public static boolean isAndroid33() {
        // True on API 33 and above, where callers must branch to the per-media read permissions.
        // None of the methods in this class request those permissions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //安卓13
            return true;
        }
        return false;
    }
    /**
     * 检查授权情况
     * @param activity
     * @param requestCode
     * @return
     */
    public static boolean requestStoragePermissions(Activity activity, int requestCode) {
        List<String> permissions = new CopyOnWriteArrayList<>();

        // JELLY_BEAN is API 16. On older versions only the write permission goes into the list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        for (String permission : permissions) {
            int permissionState = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);

            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                permissions.remove(permission);
            }
        }

        if (!permissions.isEmpty()) {
            String[] params = new String[permissions.size()];
            permissions.toArray(params);
            // The caller supplies the request code, so one helper can serve several flows that
            // need storage access.
            ActivityCompat.requestPermissions(activity, params, requestCode);
            return false;
        }
        return true;
    }

    //===========================Location permission=====================
    /**
     * 打开位置权限设置，在未开启位置服务时使用
     * @param activity
     */
    public static void openLocationSettings(Activity activity) {
        // Unlike RequestGpsGranted, this opens the location-source settings unconditionally,
        // without first checking whether GPS is on.
        Intent gpsOptionsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(gpsOptionsIntent, REQUEST_LOCATION_SETTINGS);
    }

    /**
     * 检查授权情况
     * @param activity
     * @return
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkDrawOverlays(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Overlay access is a settings toggle, not a runtime permission, so it opens the app's
            // overlay settings page and returns false. A launch failure is printed and also
            // returns false.
            if (!Settings.canDrawOverlays(activity)) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, 2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }
    /**
     * 请求gps权限
     * @param activity
     * @return
     */
    public static boolean RequestGpsGranted(Activity activity){
        // GPS being enabled is a device setting, not a permission. When it is off, the
        // location-source settings open under 1012 and the caller re-checks once the activity
        // result comes back.
        if(!checkGpsGranted(activity)){
            Intent gpsOptionsIntent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(gpsOptionsIntent, REQUEST_GPS_PERMISSIONS);
            return false;
        }
        return true;
    }
    /**
     * 判断gps权限
     * @param activity
     * @return
     */
    public static Boolean checkGpsGranted(Activity activity){
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is tested, so having just network location enabled still yields
        // false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    /**
     * 检查授权情况
     * @param activity
     * @param requestCode
     * @return
     */
    public static boolean requestLocationPermissions(Activity activity, int requestCode) {
        List<String> permissions = new CopyOnWriteArrayList<>();

        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Example: coarse is granted and fine is not. Then only ACCESS_FINE_LOCATION is requested.
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        for (String permission : permissions) {
            int permissionState = ActivityCompat.checkSelfPermission(
                    activity.getApplicationContext(), permission);

            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                permissions.remove(permission);
            }
        }

        if (!permissions.isEmpty()) {
            String[] params = new String[permissions.size()];
            permissions.toArray(params);
            // Only this request is wrapped in a try. If it throws, the error is printed and false
            // is still returned.
            try {
                ActivityCompat.requestPermissions(activity, params, requestCode);
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * 验证是否通过
     * @param grantResults
     * @return
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty results array is what Android delivers when the permission request is
        // interrupted, so it counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }

        // A single denial fails the whole set. For example, [GRANTED, DENIED] returns false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
