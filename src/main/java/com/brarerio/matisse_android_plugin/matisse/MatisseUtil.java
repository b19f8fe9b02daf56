/*
 * Opens, from the given activity, the system settings details screen for the activity's own
 * package; the method starts the screen itself rather than returning the intent.
 */
package com.brarerio.matisse_android_plugin.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 媒体选择工具
 */
public class MatisseUtil {

    /**
     * 跳转到本应用的系统设置详情页
     */
    public static void getAppDetailSettingIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
