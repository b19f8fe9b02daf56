/*
 * Asks Android runtime permissions for a Flutter plugin, then either opens the Matisse media
 * picker or answers a Flutter MethodChannel call with whether the permissions were granted. Most
 * public methods follow one pattern. checkAllPermissionsGranted decides whether to show a
 * TopFloatingDialog with the caller's hint title and message. PermissionX then requests the
 * permissions, and its callback either launches Matisse or replies true or false, then dismisses
 * the dialog. selectFromAlbum differs: it asks through AndPermission and shows no hint dialog. The
 * shared state is the static PERMISSIONS array and the per-permission flags in the share_data
 * SharedPreferences file, which checkAllPermissionsGranted both reads and writes.
 */
package com.brarerio.matisse_android_plugin.matisse;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.brarerio.matisse_android_plugin.R;
import com.brarerio.matisse_android_plugin.util.LogUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Set;

/**
 * Every field and method is static and no instance state exists, so callers use the class without
 * constructing it; all methods take the Activity they act on as their first argument.
 */
public class MatissePhotoHelper {

    /**
     * Public prompt text asking the user to turn on camera and read/write permissions first; the
     * hint dialogs below take their title and message from each caller's hintList instead.
     */
    public static final String NO_PERMISSION_HINT = "请先开启拍照及读写权限哦～";
    /**
     * Name of the private SharedPreferences file in which checkAllPermissionsGranted records, per
     * permission, that the permission has been through its first check; every method that calls
     * the check shares these records.
     */
    public static final String FILE_NAME = "share_data";
    /**
     * Key prefix for those records; the full key is this prefix followed by the permission name,
     * so CAMERA is stored under first_apply_permissionandroid.permission.CAMERA, one boolean per
     * permission, no matter which method checked it.
     */
    public static final String PERMISSION_KEY = "first_apply_permission";

    /**
     * Chosen once, when the class loads, from the running SDK level. It is shared by selectPhoto,
     * selectVideo, selectFromAlbum, selectAll and clipOnePhoto.
     */
    public static String[] PERMISSIONS;

    static {
        // From API 33 (TIRAMISU), reading media uses the split READ_MEDIA_IMAGES and
        // READ_MEDIA_VIDEO permissions, so the requested set depends on the device level; below
        // 33, READ_EXTERNAL_STORAGE covers both kinds of media.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            // Below API 33, the array has two entries, so every loop and request over PERMISSIONS
            // works on two permissions instead of three.
            PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
        }
    }

    /**
     * 选择图片
     */
    public static void selectPhoto(final Activity activity, final int maxSelectPicture,
                                   final Set<MimeType> mimeTypes, final int requestedOrientation,
                                   final int spanCount, final int pictureMemoryMaxLimit,
                                   final double pictureRadioMaxLimit, final double pictureRadioMinLimit,
                                   final int pictureSizeMaxWidthLimit, final int pictureSizeMaxHeightLimit,
                                   final boolean maxAutoFinish, List<String> hintList) {

        // Opens an image picker with in-grid camera capture once every permission in PERMISSIONS
        // is granted. The hint dialog is built only when checkAllPermissionsGranted returns false.
        // In that case hintList must hold a title at index 0 and a message at index 1; with fewer
        // items the get calls throw IndexOutOfBoundsException before any request is made. When the
        // check returns true, hintList is never read.
        TopFloatingDialog dialog = null;
        // The check has a side effect. On the first call for a set of permissions it writes a flag
        // for each one into share_data, so repeating the call can give a different answer even
        // though nothing was granted in between.
        if (!checkAllPermissionsGranted(activity, PERMISSIONS)) {
            LogUtils.e("selectPhoto", "准备弹框");
            LogUtils.e("selectPhoto", hintList.get(0));
            LogUtils.e("selectPhoto", hintList.get(1));
            // Shown before the PermissionX request starts, so the caller's explanation is on
            // screen while the permission prompt runs; it stays up until the request callback
            // dismisses it.
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("selectPhoto", "不弹框");
        }

        // A lambda can capture only effectively final locals, and dialog is assigned inside a
        // branch, so it is copied here. It stays null when no dialog was shown, which is why every
        // dismissal below checks for null.
        final TopFloatingDialog finalDialog = dialog;
        // The cast requires activity to be a FragmentActivity, the type PermissionX.init takes;
        // any other Activity subclass throws ClassCastException here, after the hint dialog may
        // already be showing.
        PermissionX.init((FragmentActivity) activity)
                .permissions(PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    // PermissionX calls this for permissions the user can no longer be prompted
                    // for. It shows PermissionX's dialog with the given message and button texts,
                    // whose confirm button leads to the app's settings page.
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    // allGranted is true only when every permission in PERMISSIONS is granted; a
                    // partial grant, for example camera but not storage, takes the else branch and
                    // opens nothing.
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // mimeTypes decides what is listed, and maxSelectPicture caps the
                        // selection. countable(maxSelectPicture > 1) shows numbered badges only
                        // when several items may be picked: 9 gives numbers, 1 gives a plain
                        // check. The capture authority is the package name plus .fileProvider, so
                        // for package com.demo.app it is com.demo.app.fileProvider, and the host
                        // manifest must declare a FileProvider with that exact authority. The
                        // chosen items come back to the activity under REQUEST_CODE_MATISSE.
                        Matisse.from(activity)
                                .choose(mimeTypes, false)
                                .countable(maxSelectPicture > 1)
                                .capture(true)
                                .captureStrategy(
                                        new CaptureStrategy(
                                                true,
                                                activity.getPackageName()
                                                        + ".fileProvider"
                                        )
                                )
                                .maxSelectable(maxSelectPicture)
                                .addFilter(
                                        new MediaFilter.Builder()
                                                .setImageMemoryLimit(
                                                        pictureMemoryMaxLimit
                                                )
                                                .setImageHeightMaxLimit(
                                                        pictureSizeMaxHeightLimit
                                                )
                                                .setImageRadioMaxLimit(
                                                        pictureRadioMaxLimit
                                                )
                                                .setImageRadioMinLimit(
                                                        pictureRadioMinLimit
                                                )
                                                .setImageWidthMaxLimit(
                                                        pictureSizeMaxWidthLimit
                                                )
                                                .build()
                                )
                                .showSingleMediaType(true)
                                .spanCount(spanCount)
                                .restrictOrientation(requestedOrientation)
                                .thumbnailScale(0.85f)
                                .imageEngine(new GlideEngine())
                                .maxAutoFinish(maxAutoFinish)
                                .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                    } else {
                        // This method has no channel result to answer, so a denial is visible only
                        // in the log; nothing is opened.
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    // 关闭弹框
                    if (finalDialog != null) {
                        // Runs after either branch, after the picker has been started on a grant,
                        // so the hint never outlives the permission request.
                        finalDialog.dismiss();
                    }
                });
    }


    /**
     * 选择视频
     */
    public static void selectVideo(final Activity activity, final int maxSelectVideo,
                                   final Set<MimeType> mimeTypes, final int requestedOrientation,
                                   final int spanCount, final int videoMemoryMaxLimit,
                                   final int videoDurationMaxLimit, final int videoDurationMinLimit,
                                   final boolean maxAutoFinish, List<String> hintList) {

        // Follows the same permission and dialog flow as selectPhoto, but configures the picker
        // for videos. MediaFilter gets duration bounds and a memory limit, and this chain sets no
        // capture, capture strategy, thumbnail scale or image engine.
        TopFloatingDialog dialog = null;
        // The same hintList rule applies: when the check returns false, indexes 0 and 1 are read,
        // and each is logged before the dialog is built.
        if (!checkAllPermissionsGranted(activity, PERMISSIONS)) {
            LogUtils.e("selectVideo", "准备弹框");
            LogUtils.e("selectVideo", hintList.get(0));
            LogUtils.e("selectVideo", hintList.get(1));
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("selectVideo", "不弹框");
        }

        final TopFloatingDialog finalDialog = dialog;
        // Requests the full PERMISSIONS set, including CAMERA, even though this picker sets no
        // capture.
        PermissionX.init((FragmentActivity) activity)
                .permissions(PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // showSingleMediaType(true) limits the grid to the chosen type. So a set
                        // such as MimeType.ofVideo() lists videos only, even though choose is
                        // called with mediaTypeExclusive false. countable follows the same rule as
                        // in selectPhoto: numbers only when maxSelectVideo is above 1.
                        Matisse.from(activity)
                                .choose(mimeTypes, false)
                                .countable(maxSelectVideo > 1)
                                .addFilter(
                                        new MediaFilter.Builder()
                                                .setVideoDurationLimit(videoDurationMaxLimit)
                                                .setVideoDurationMinLimit(videoDurationMinLimit)
                                                .setVideoMemoryLimit(videoMemoryMaxLimit)
                                                .build()
                                )
                                .showSingleMediaType(true)
                                .spanCount(spanCount)
                                .restrictOrientation(requestedOrientation)
                                .maxSelectable(maxSelectVideo)
                                .maxAutoFinish(maxAutoFinish)
                                .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                    } else {
                        // A denial starts no picker and needs no reply, because this method takes
                        // no MethodChannel.Result.
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    // Dismissal follows the branch, so the hint is gone whether or not the picker
                    // opened.
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }

    /**
     * 从相册中选择照片
     */
    public static void selectFromAlbum(final Activity activity, final int maxSelect, final int screenOrientation,
                                       final int spanCount, final int pictureMemoryMaxLimit,
                                       final double pictureRadioMaxLimit, final double pictureRadioMinLimit,
                                       final int pictureSizeMaxWidthLimit, final int pictureSizeMaxHeightLimit,
                                       final boolean maxAutoFinish) {

        // Unlike the PermissionX methods, this path asks through AndPermission and shows no hint
        // dialog, so it takes no hintList and never touches the share_data flags. start() begins
        // the runtime request, and the outcome arrives in onDenied or onGranted.
        AndPermission.with(activity)
                .runtime()
                .permission(PERMISSIONS)
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        LogUtils.i("权限判断", "拒绝");
                        // hasAlwaysDeniedPermission reports whether any of PERMISSIONS has been
                        // denied in a way that blocks further prompts. Only then is the activity
                        // passed to MatisseUtil.getAppDetailSettingIntent, so an ordinary denial
                        // just logs.
                        if (AndPermission.hasAlwaysDeniedPermission(
                                activity,
                                PERMISSIONS
                        )) {
                            MatisseUtil.getAppDetailSettingIntent(activity);
                        }
                    }
                })
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        LogUtils.i("权限判断", "允许");
                        // Lists images only, with the Matisse_Zhihu theme from the plugin's
                        // resources. Capture is not set in this chain, and the caps and image
                        // filters are passed the same way as in selectPhoto. The result returns
                        // under REQUEST_CODE_MATISSE.
                        Matisse.from(activity)
                                .choose(MimeType.ofImage())
                                .theme(R.style.Matisse_Zhihu)
                                .countable(maxSelect > 1)
                                .addFilter(
                                        new MediaFilter.Builder()
                                                .setImageMemoryLimit(
                                                        pictureMemoryMaxLimit
                                                )
                                                .setImageHeightMaxLimit(
                                                        pictureSizeMaxHeightLimit
                                                )
                                                .setImageRadioMaxLimit(
                                                        pictureRadioMaxLimit
                                                )
                                                .setImageRadioMinLimit(
                                                        pictureRadioMinLimit
                                                )
                                                .setImageWidthMaxLimit(
                                                        pictureSizeMaxWidthLimit
                                                )
                                                .build()
                                )
                                .showSingleMediaType(true)
                                .maxSelectable(maxSelect)
                                .spanCount(spanCount)
                                .restrictOrientation(screenOrientation)
                                .imageEngine(new GlideEngine())
                                .maxAutoFinish(maxAutoFinish)
                                .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                    }
                })
                .start();
    }

    /**
     * 同时选择照片和视频
     */
    public static void selectAll(final Activity activity, final int maxImageSelect, final int maxVideoSelect,
                                 final boolean canMixSelect, final int requestedOrientation,
                                 final int spanCount, final int pictureMemoryMaxLimit,
                                 final int videoMemoryMaxLimit, final int videoDurationMaxLimit,
                                 final int videoDurationMinLimit, final double pictureRadioMaxLimit,
                                 final double pictureRadioMinLimit, final int pictureSizeMaxWidthLimit,
                                 final int pictureSizeMaxHeightLimit, final boolean maxAutoFinish, List<String> hintList) {

        // Picks images and videos together, with camera capture. The permission and dialog flow
        // matches selectPhoto. On a grant, canMixSelect chooses between a mixed selection and an
        // exclusive one, and both branches pass the image and the video limits in one MediaFilter.
        TopFloatingDialog dialog = null;
        // hintList is read at indexes 0 and 1 only when this check returns false, so a caller that
        // always holds the permissions may pass a shorter list without error.
        if (!checkAllPermissionsGranted(activity, PERMISSIONS)) {
            LogUtils.e("selectAll", "准备弹框");
            LogUtils.e("selectAll", hintList.get(0));
            LogUtils.e("selectAll", hintList.get(1));
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("selectAll", "不弹框");
        }

        final TopFloatingDialog finalDialog = dialog;
        // The request covers all of PERMISSIONS, so CAMERA must be granted even when the user only
        // wants to pick from the gallery.
        PermissionX.init((FragmentActivity) activity)
                .permissions(PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");

                        // canMixSelect only changes how the selection is capped; the two branches
                        // otherwise pass the same settings, including capture and the same
                        // fileProvider authority.
                        if (canMixSelect) {
                            // With mediaTypeExclusive false, images and videos can be mixed in one
                            // selection under a single cap, the smaller of maxImageSelect and
                            // maxVideoSelect. For example, 9 and 6 allow at most 6 items in total.
                            Matisse.from(activity)
                                    .choose(MimeType.ofAll(), false)
                                    .countable(true)
                                    .capture(true)
                                    .captureStrategy(
                                            new CaptureStrategy(
                                                    true,
                                                    activity.getPackageName()
                                                            + ".fileProvider"
                                            )
                                    )
                                    .maxSelectable(maxImageSelect > maxVideoSelect ? maxVideoSelect : maxImageSelect)
                                    .addFilter(new MediaFilter.Builder()
                                            .setImageMemoryLimit(pictureMemoryMaxLimit)
                                            .setImageHeightMaxLimit(pictureSizeMaxHeightLimit)
                                            .setImageRadioMaxLimit(pictureRadioMaxLimit)
                                            .setImageRadioMinLimit(pictureRadioMinLimit)
                                            .setImageWidthMaxLimit(pictureSizeMaxWidthLimit)
                                            .setVideoDurationLimit(videoDurationMaxLimit)
                                            .setVideoDurationMinLimit(videoDurationMinLimit)
                                            .setVideoMemoryLimit(videoMemoryMaxLimit)
                                            .build()
                                    )
                                    .spanCount(spanCount)
                                    .restrictOrientation(requestedOrientation)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(new GlideEngine())
                                    .maxAutoFinish(maxAutoFinish)
                                    .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                        } else {
                            // With mediaTypeExclusive true, a selection holds one media type only.
                            // Matisse's maxSelectablePerMediaType takes the image cap first and
                            // the video cap second; for example, 9 and 1 allow nine images or one
                            // video. showSingleMediaType is not set in either branch, so
                            // the grid lists both kinds.
                            Matisse.from(activity)
                                    .choose(MimeType.ofAll(), true)
                                    .countable(true)
                                    .capture(true)
                                    .captureStrategy(
                                            new CaptureStrategy(
                                                    true,
                                                    activity.getPackageName()
                                                            + ".fileProvider"
                                            )
                                    )
                                    .maxSelectablePerMediaType(maxImageSelect, maxVideoSelect)
                                    .addFilter(new MediaFilter.Builder()
                                            .setImageMemoryLimit(pictureMemoryMaxLimit)
                                            .setImageHeightMaxLimit(pictureSizeMaxHeightLimit)
                                            .setImageRadioMaxLimit(pictureRadioMaxLimit)
                                            .setImageRadioMinLimit(pictureRadioMinLimit)
                                            .setImageWidthMaxLimit(pictureSizeMaxWidthLimit)
                                            .setVideoDurationLimit(videoDurationMaxLimit)
                                            .setVideoDurationMinLimit(videoDurationMinLimit)
                                            .setVideoMemoryLimit(videoMemoryMaxLimit)
                                            .build()
                                    )
                                    .spanCount(spanCount)
                                    .restrictOrientation(requestedOrientation)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(new GlideEngine())
                                    .maxAutoFinish(maxAutoFinish)
                                    .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                        }
                    } else {
                        // No picker starts on denial, and since this method returns void, the
                        // caller learns of the denial only from the log.
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    // Dismissal sits outside both branches so the hint closes on every outcome.
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }

    /**
     * 裁剪一张照片
     */
    public static void clipOnePhoto(final Activity activity, final Set<MimeType> mimeTypes,
                                    final int requestedOrientation, final int spanCount,
                                    final int pictureMemoryMaxLimit, final double pictureRadioMaxLimit,
                                    final double pictureRadioMinLimit, final int pictureSizeMaxWidthLimit,
                                    final int pictureSizeMaxHeightLimit, final boolean maxAutoFinish, List<String> hintList) {
        // Opens the picker for exactly one image: countable is off and maxSelectable is fixed at
        // 1, whatever the caller wants. The result comes back under
        // MetisseConstant.REQUEST_MATISSE_TO_CLIP instead of REQUEST_CODE_MATISSE, so results from
        // this flow arrive under a different request code than those of the other pickers.
        TopFloatingDialog dialog = null;
        // Same check and side effect as in the other pickers; the dialog needs hintList indexes 0
        // and 1.
        if (!checkAllPermissionsGranted(activity, PERMISSIONS)) {
            LogUtils.e("clipOnePhoto", "准备弹框");
            LogUtils.e("clipOnePhoto", hintList.get(0));
            LogUtils.e("clipOnePhoto", hintList.get(1));
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("clipOnePhoto", "不弹框");
        }
        // Copied into an effectively final local for the lambda; null when the check returned
        // true.
        final TopFloatingDialog finalDialog = dialog;
        PermissionX.init((FragmentActivity) activity)
                .permissions(PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // Capture stays on, with the same fileProvider authority as selectPhoto,
                        // so the single image can also be taken with the camera.
                        Matisse.from(activity)
                                .choose(mimeTypes, false)
                                .countable(false)
                                .capture(true)
                                .captureStrategy(
                                        new CaptureStrategy(
                                                true,
                                                activity.getPackageName()
                                                        + ".fileProvider"
                                        )
                                )
                                .maxSelectable(1)
                                .addFilter(new MediaFilter.Builder()
                                        .setImageMemoryLimit(pictureMemoryMaxLimit)
                                        .setImageHeightMaxLimit(pictureSizeMaxHeightLimit)
                                        .setImageRadioMaxLimit(pictureRadioMaxLimit)
                                        .setImageRadioMinLimit(pictureRadioMinLimit)
                                        .setImageWidthMaxLimit(pictureSizeMaxWidthLimit)
                                        .build()
                                )
                                .showSingleMediaType(true)
                                .spanCount(spanCount)
                                .restrictOrientation(requestedOrientation)
                                .thumbnailScale(0.85f)
                                .imageEngine(new GlideEngine())
                                .maxAutoFinish(maxAutoFinish)
                                .forResult(MetisseConstant.REQUEST_MATISSE_TO_CLIP);
                    } else {
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }

    /*
     * 请求定位权限
     */
    public static void requestLocation(final Activity activity, List<String> hintList, MethodChannel.Result result) {
        // Asks for coarse and fine location and answers the Flutter call once, from the
        // PermissionX callback, with true only when both are granted. The array is rebuilt on each
        // call, and its share_data flags use the location permission names, so they are separate
        // from the media flags.
        String[] LOCATION_PERMISSIONS = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        TopFloatingDialog dialog = null;
        // The first call with these two permissions writes their flags, so it returns false and
        // the hint dialog is shown.
        if (!checkAllPermissionsGranted(activity, LOCATION_PERMISSIONS)) {
            LogUtils.e("requestLocation", "准备弹框");
            LogUtils.e("requestLocation", hintList.get(0));
            LogUtils.e("requestLocation", hintList.get(1));
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("requestLocation", "不弹框");
        }

        final TopFloatingDialog finalDialog = dialog;
        // As elsewhere, activity must be a FragmentActivity for this cast to succeed.
        PermissionX.init((FragmentActivity) activity)
                .permissions(LOCATION_PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // This reply is sent from the asynchronous permission callback, so the
                        // Dart side waits until the user has answered the prompt. Each path
                        // through the callback sends exactly one success.
                        result.success(true);
                    } else {
                        // A partial grant, such as coarse location without fine, still replies
                        // false; the reply comes before the logging and the dismissal.
                        result.success(false);
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });

    }

    /**
     * 拍摄照片权限
     */
    public static void takePhoto(final Activity activity, List<String> hintList, MethodChannel.Result result) {
        // Camera only; the flow and the Flutter reply are the same as in requestLocation.
        String[] TAKEPHOTO_PERMISSION = new String[]{
                Manifest.permission.CAMERA
        };
        TopFloatingDialog dialog = null;
        // The CAMERA flag is shared with the picker methods: once any of them has checked CAMERA,
        // this check treats it as already asked.
        if (!checkAllPermissionsGranted(activity, TAKEPHOTO_PERMISSION)) {
            LogUtils.e("takePhoto", "准备弹框");
            LogUtils.e("takePhoto", hintList.get(0));
            LogUtils.e("takePhoto", hintList.get(1));
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("takePhoto", "不弹框");
        }

        final TopFloatingDialog finalDialog = dialog;
        PermissionX.init((FragmentActivity) activity)
                .permissions(TAKEPHOTO_PERMISSION)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // true means CAMERA is granted; opening the camera is left to the caller.
                        result.success(true);
                    } else {
                        result.success(false);
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });

    }

    /**
     * 新增终端所需权限（相机、定位）
     */
    public static void addTerminal(final Activity activity, List<String> hintList, MethodChannel.Result result) {
        // Needs both CAMERA and ACCESS_FINE_LOCATION; the reply is true only when both are
        // granted.
        String[] ADD_TERMINAL_PERMISSION = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        TopFloatingDialog dialog = null;
        // The flags for CAMERA and ACCESS_FINE_LOCATION may already exist from takePhoto or
        // requestLocation, which changes the first-call result here.
        if (!checkAllPermissionsGranted(activity, ADD_TERMINAL_PERMISSION)) {
            LogUtils.e("addTerminal", "准备弹框");
            LogUtils.e("addTerminal", hintList.get(0));
            LogUtils.e("addTerminal", hintList.get(1));
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("addTerminal", "不弹框");
        }

        final TopFloatingDialog finalDialog = dialog;
        PermissionX.init((FragmentActivity) activity)
                .permissions(ADD_TERMINAL_PERMISSION)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // One success per call; a denial of either permission takes the false
                        // branch.
                        result.success(true);
                    } else {
                        result.success(false);
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }

    /**
     * 下载文件权限
     */
    public static void downLoadFiles(final Activity activity, List<String> hintList, MethodChannel.Result result) {
        // Builds the same permissions as PERMISSIONS, in a different order. The order has no
        // effect on checkAllPermissionsGranted, whose answer depends only on which entries are
        // flagged, granted or show a rationale.
        String[] DOWNLOAD_FILES_PERMISSION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            DOWNLOAD_FILES_PERMISSION = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.CAMERA
            };
        } else {
            DOWNLOAD_FILES_PERMISSION = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
        }
        TopFloatingDialog dialog = null;
        // A false result means the dialog is shown, so hintList needs at least two items on that
        // path.
        if (!checkAllPermissionsGranted(activity, DOWNLOAD_FILES_PERMISSION)) {
            LogUtils.e("downLoadFiles", "准备弹框");
            LogUtils.e("downLoadFiles", hintList.get(0));
            LogUtils.e("downLoadFiles", hintList.get(1));
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("downLoadFiles", "不弹框");
        }

        final TopFloatingDialog finalDialog = dialog;
        PermissionX.init((FragmentActivity) activity)
                .permissions(DOWNLOAD_FILES_PERMISSION)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // Replies true or false without starting any download; the caller acts on
                        // the value.
                        result.success(true);
                    } else {
                        result.success(false);
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }

    /**
     * 选择图片（不可拍照）
     */
    public static void selectPhotoWithoutCamera(final Activity activity, final int maxSelectPicture,
                                                final Set<MimeType> mimeTypes, final int requestedOrientation,
                                                final int spanCount, final int pictureMemoryMaxLimit,
                                                final double pictureRadioMaxLimit, final double pictureRadioMinLimit,
                                                final int pictureSizeMaxWidthLimit, final int pictureSizeMaxHeightLimit,
                                                final boolean maxAutoFinish, List<String> hintList) {

        // Offers no camera, so only media read permissions are requested. On API 33 and above both
        // image and video reads are asked for, even though the picker is set to image limits.
        String[] SELECTPHOTO_PERMISSIONS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            SELECTPHOTO_PERMISSIONS = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            SELECTPHOTO_PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
        TopFloatingDialog dialog = null;
        // Unlike selectPhoto, the hint text is not logged here; hintList is read only inside the
        // builder.
        if (!checkAllPermissionsGranted(activity, SELECTPHOTO_PERMISSIONS)) {
            LogUtils.e("selectPhotoWithoutCamera", "准备弹框");
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("selectPhotoWithoutCamera", "不弹框");
        }

        final TopFloatingDialog finalDialog = dialog;
        PermissionX.init((FragmentActivity) activity)
                .permissions(SELECTPHOTO_PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    // Only this method dismisses the hint before PermissionX's settings dialog, so
                    // the two are not stacked on screen. The request callback later checks
                    // finalDialog again and calls dismiss a second time.
                    if (finalDialog != null){
                        finalDialog.dismiss();
                    }
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // capture(false) leaves out the in-grid camera entry, which matches CAMERA
                        // being absent from SELECTPHOTO_PERMISSIONS; the CaptureStrategy is still
                        // passed exactly as in selectPhoto.
                        Matisse.from(activity)
                                .choose(mimeTypes, false)
                                .countable(maxSelectPicture > 1)
                                .capture(false)
                                .captureStrategy(
                                        new CaptureStrategy(
                                                true,
                                                activity.getPackageName()
                                                        + ".fileProvider"
                                        )
                                )
                                .maxSelectable(maxSelectPicture)
                                .addFilter(
                                        new MediaFilter.Builder()
                                                .setImageMemoryLimit(
                                                        pictureMemoryMaxLimit
                                                )
                                                .setImageHeightMaxLimit(
                                                        pictureSizeMaxHeightLimit
                                                )
                                                .setImageRadioMaxLimit(
                                                        pictureRadioMaxLimit
                                                )
                                                .setImageRadioMinLimit(
                                                        pictureRadioMinLimit
                                                )
                                                .setImageWidthMaxLimit(
                                                        pictureSizeMaxWidthLimit
                                                )
                                                .build()
                                )
                                .showSingleMediaType(true)
                                .spanCount(spanCount)
                                .restrictOrientation(requestedOrientation)
                                .thumbnailScale(0.85f)
                                .imageEngine(new GlideEngine())
                                .maxAutoFinish(maxAutoFinish)
                                .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                    } else {
                        // Logs only; as in selectPhoto, there is no channel result to answer.
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    // 关闭弹框
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }

    /**
     * 保存照片所需权限
     */
    public static void savePhoto(final Activity activity, List<String> hintList, MethodChannel.Result result) {

        // Requests the same read-only sets as selectPhotoWithoutCamera and answers the Flutter
        // call with the outcome; no write permission is part of either set.
        String[] SAVEPHOTO_PERMISSIONS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            SAVEPHOTO_PERMISSIONS = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            SAVEPHOTO_PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
        TopFloatingDialog dialog = null;
        // No log lines here: the dialog is built silently whenever the check returns false.
        if (!checkAllPermissionsGranted(activity, SAVEPHOTO_PERMISSIONS)) {
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        }

        final TopFloatingDialog finalDialog = dialog;
        PermissionX.init((FragmentActivity) activity)
                .permissions(SAVEPHOTO_PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // true only when every entry in SAVEPHOTO_PERMISSIONS is granted.
                        result.success(true);
                    } else {
                        result.success(false);
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }


    /**
     * 选择视频（不可拍摄）
     */
    public static void selectVideoWithoutCamera(final Activity activity, final int maxSelectVideo,
                                                final Set<MimeType> mimeTypes, final int requestedOrientation,
                                                final int spanCount, final int videoMemoryMaxLimit,
                                                final int videoDurationMaxLimit, final int videoDurationMinLimit,
                                                final boolean maxAutoFinish, List<String> hintList) {

        // Video picking without capture: read permissions only, chosen by API level as in
        // selectPhotoWithoutCamera, and filters limited to video duration and memory.
        String[] SELECTVIDEO_PERMISSIONS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            SELECTVIDEO_PERMISSIONS = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            SELECTVIDEO_PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
        TopFloatingDialog dialog = null;
        // When the check returns false, hintList indexes 0 and 1 are read.
        if (!checkAllPermissionsGranted(activity, SELECTVIDEO_PERMISSIONS)) {
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        }

        final TopFloatingDialog finalDialog = dialog;
        PermissionX.init((FragmentActivity) activity)
                .permissions(SELECTVIDEO_PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");
                        // capture(false) with no capture strategy, and no image engine or
                        // thumbnail scale, matching selectVideo apart from the capture flag.
                        Matisse.from(activity)
                                .choose(mimeTypes, false)
                                .countable(maxSelectVideo > 1)
                                .capture(false)
                                .addFilter(
                                        new MediaFilter.Builder()
                                                .setVideoDurationLimit(videoDurationMaxLimit)
                                                .setVideoDurationMinLimit(videoDurationMinLimit)
                                                .setVideoMemoryLimit(videoMemoryMaxLimit)
                                                .build()
                                )
                                .showSingleMediaType(true)
                                .spanCount(spanCount)
                                .restrictOrientation(requestedOrientation)
                                .maxSelectable(maxSelectVideo)
                                .maxAutoFinish(maxAutoFinish)
                                .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                    } else {
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }

    /**
     * 同时选择照片和视频（不可拍照）
     */
    public static void selectAllWithoutCamera(final Activity activity, final int maxImageSelect, final int maxVideoSelect,
                                              final boolean canMixSelect, final int requestedOrientation,
                                              final int spanCount, final int pictureMemoryMaxLimit,
                                              final int videoMemoryMaxLimit, final int videoDurationMaxLimit,
                                              final int videoDurationMinLimit, final double pictureRadioMaxLimit,
                                              final double pictureRadioMinLimit, final int pictureSizeMaxWidthLimit,
                                              final int pictureSizeMaxHeightLimit, final boolean maxAutoFinish, List<String> hintList) {

        // Same as selectAll but without capture and with read permissions only. The logs reuse the
        // selectAll tag, so log lines from the two methods cannot be told apart by tag.
        String[] SELECTALL_PERMISSIONS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            SELECTALL_PERMISSIONS = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            SELECTALL_PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
        TopFloatingDialog dialog = null;
        // Checks the read permissions only, so a missing CAMERA grant does not trigger the dialog
        // here.
        if (!checkAllPermissionsGranted(activity, SELECTALL_PERMISSIONS)) {
            LogUtils.e("selectAll", "准备弹框");
            dialog = new TopFloatingDialog.Builder(activity)
                    .setTitle(hintList.get(0))
                    .setMessage(hintList.get(1))
                    .setYOffset(50) // 从顶部往下偏移50
                    .build();
            dialog.show();
        } else {
            LogUtils.e("selectAll", "不弹框");
        }

        final TopFloatingDialog finalDialog = dialog;
        PermissionX.init((FragmentActivity) activity)
                .permissions(SELECTALL_PERMISSIONS)
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到设置页面手动开启权限", "去设置", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        LogUtils.i("权限判断", "允许");

                        // canMixSelect decides only between the single shared cap and the per-type
                        // caps; the filters are identical in both branches.
                        if (canMixSelect) {
                            // Mixed selection under a single cap, the smaller of maxImageSelect and
                            // maxVideoSelect, as in selectAll.
                            Matisse.from(activity)
                                    .choose(MimeType.ofAll(), false)
                                    .countable(true)
                                    .capture(false)
                                    .captureStrategy(
                                            new CaptureStrategy(
                                                    true,
                                                    activity.getPackageName()
                                                            + ".fileProvider"
                                            )
                                    )
                                    .maxSelectable(maxImageSelect > maxVideoSelect ? maxVideoSelect : maxImageSelect)
                                    .addFilter(new MediaFilter.Builder()
                                            .setImageMemoryLimit(pictureMemoryMaxLimit)
                                            .setImageHeightMaxLimit(pictureSizeMaxHeightLimit)
                                            .setImageRadioMaxLimit(pictureRadioMaxLimit)
                                            .setImageRadioMinLimit(pictureRadioMinLimit)
                                            .setImageWidthMaxLimit(pictureSizeMaxWidthLimit)
                                            .setVideoDurationLimit(videoDurationMaxLimit)
                                            .setVideoDurationMinLimit(videoDurationMinLimit)
                                            .setVideoMemoryLimit(videoMemoryMaxLimit)
                                            .build()
                                    )
                                    .spanCount(spanCount)
                                    .restrictOrientation(requestedOrientation)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(new GlideEngine())
                                    .maxAutoFinish(maxAutoFinish)
                                    .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                        } else {
                            // Exclusive selection, each type under its own cap, as in selectAll's
                            // matching branch.
                            Matisse.from(activity)
                                    .choose(MimeType.ofAll(), true)
                                    .countable(true)
                                    .capture(false)
                                    .captureStrategy(
                                            new CaptureStrategy(
                                                    true,
                                                    activity.getPackageName()
                                                            + ".fileProvider"
                                            )
                                    )
                                    .maxSelectablePerMediaType(maxImageSelect, maxVideoSelect)
                                    .addFilter(new MediaFilter.Builder()
                                            .setImageMemoryLimit(pictureMemoryMaxLimit)
                                            .setImageHeightMaxLimit(pictureSizeMaxHeightLimit)
                                            .setImageRadioMaxLimit(pictureRadioMaxLimit)
                                            .setImageRadioMinLimit(pictureRadioMinLimit)
                                            .setImageWidthMaxLimit(pictureSizeMaxWidthLimit)
                                            .setVideoDurationLimit(videoDurationMaxLimit)
                                            .setVideoDurationMinLimit(videoDurationMinLimit)
                                            .setVideoMemoryLimit(videoMemoryMaxLimit)
                                            .build()
                                    )
                                    .spanCount(spanCount)
                                    .restrictOrientation(requestedOrientation)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(new GlideEngine())
                                    .maxAutoFinish(maxAutoFinish)
                                    .forResult(MetisseConstant.REQUEST_CODE_MATISSE);
                        }
                    } else {
                        // Denial only logs; no picker, no reply.
                        LogUtils.i("权限判断", "拒绝");
                        if (!deniedList.isEmpty()) {
                            LogUtils.i("权限判断", "以下权限被拒绝：" + deniedList);
                        }
                    }
                    if (finalDialog != null) {
                        finalDialog.dismiss();
                    }
                });
    }


    /**
     * 缓存和检查权限的核心方法
     */
    public static boolean checkAllPermissionsGranted(final Activity activity, final String[] permissions) {
        // Returns true when the caller can skip its hint dialog and false when it should show one.
        // It combines the cached per-permission flags with the live grant state and
        // shouldShowRequestPermissionRationale, and it writes the flags on the first false result.
        // Every PermissionX-based method calls it before requesting, so the flags are shared
        // across them.
        SharedPreferences sp = activity.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // 首先检查是否已经申请过权限，不用询问系统
        boolean isApplied = true;
        // isApplied stays true only if every permission already has its flag. For an empty array
        // both loops do nothing, isGranted stays true and the method returns true without writing
        // anything.
        for (String permission : permissions) {
            // A missing key reads as false, so on a fresh install every permission counts as never
            // asked.
            boolean isRequested = sp.getBoolean(PERMISSION_KEY+permission, false);
            System.out.println("权限判断："+permission+" 缓存值:"+isRequested);
            if (!isRequested) {
                isApplied = false;
                // Stopping at the first missing flag is enough, since a single one already makes
                // isApplied false.
                break;
            }
        }

        // isGranted becomes false on any permission that is not granted. isNoRational becomes
        // false only when such a permission also has shouldShowRequestPermissionRationale true,
        // which Android reports after an earlier denial that still allows further prompts.
        boolean isGranted = true;
        boolean isNoRational = true;

        for (String per : permissions) {
            int permissionState = ContextCompat.checkSelfPermission(activity, per);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                LogUtils.i("权限判断", "权限被拒绝：" + per);
                // Granted permissions skip this test entirely, so only denied ones can clear
                // isNoRational.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, per)) {
                    LogUtils.i("权限判断", "不在提示：" + per);
                    isNoRational = false;
                    isGranted = false;
                } else {
                    isGranted = false;
                }
            }
        }

        // 判断逻辑：
        // 1. 如果权限已全部授予，返回 true
        // 2. 如果申请过 且 有权限需要显示说明，返回 true
        // 3. 否则返回 false
        if (isGranted || (!isNoRational && isApplied)) {
            // For one permission: on the first call it is not granted and has no rationale, so
            // isGranted and isApplied are false, the flag is written and false is returned, and
            // the dialog shows. After one denial the rationale is true and the flag exists, so
            // true is returned and no dialog appears. After a denial that blocks prompts the
            // rationale is false again, so false is returned and the dialog shows, with no
            // rewrite.
            return true;
        } else {
            // 如果没有申请过，则本地缓存写true
            if (!isApplied) {
                // Flags are written for the whole array at once, including permissions that were
                // already flagged or already granted. The callers request only after this method
                // returns, so a flag is set even if that request never finishes.
                for (String permission : permissions) {
                    editor.putBoolean(PERMISSION_KEY + permission, true);
                }
                // apply() writes to disk asynchronously, but the in-memory preferences already
                // hold the new values, so a check made right after this one sees the flags.
                editor.apply();
            }
            return false;
        }
    }

}
