/*
 * Bridges a Flutter method channel to Android media picking, image clipping and related helper
 * actions. Each channel call is read into option values, mapped from its method name to a number,
 * and passed to a MatissePhotoHelper method along with the current activity. The call's Result is
 * kept in a field so that onActivityResult can answer it later. That callback answers with the
 * picked paths, or starts TailorImageActivity for the clip flow and answers with its output path,
 * or answers null when the user backs out. The activity and result listener are set either by the
 * embedding lifecycle callbacks or by the legacy registerWith path, and the activity must be set
 * before a call that needs it arrives.
 */
package com.brarerio.matisse_android_plugin;

import static android.app.Activity.RESULT_OK;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.brarerio.matisse_android_plugin.clip.TailorImageActivity;
import com.brarerio.matisse_android_plugin.matisse.MatissePhotoHelper;
import com.brarerio.matisse_android_plugin.matisse.MetisseConstant;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds one pending Result at a time, so each new call replaces the Result that a
 * later activity result will answer.
 */
public class MatisseAndroidPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * The Dart side must open a channel with exactly this name, or its calls never reach
     * onMethodCall.
     */
    public static final String METHOD_CHANNEL = "plugins.flutter.brarerio.com/matisse_plugin";

    public static final String PLUGIN_KEY = "com.brarerio.matisse_android_plugin.MatisseAndroidPlugin";

    private ActivityPluginBinding activityBinding;
    /**
     * Result of the most recent call. It is answered later by onActivityResult or by the catch
     * block, and cleared when detached from the engine, so every use must allow for null.
     */
    private Result mResult;
    private MethodChannel channel;
    private Activity activity;
    /**
     * Set from each call's scaleX and scaleY and read only when the clip step starts. A value of 0
     * is replaced by the default at that point.
     */
    private int clipScaleX;
    private int clipScaleY;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Uses the engine's DartExecutor as the binary messenger for the channel.
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), METHOD_CHANNEL);
        channel.setMethodCallHandler(this);
    }

    /**
     * Legacy registration path: it takes the activity straight from the registrar and adds the
     * result listener there, so activityBinding is never set on this path.
     */
    private void registrarActivityResult(Registrar registrar){
        channel = new MethodChannel(registrar.messenger(), METHOD_CHANNEL);
        activity = registrar.activity();
        channel.setMethodCallHandler(this);
        registrar.addActivityResultListener(this);
    }

    /**
     * Static entry point for the legacy embedding; each call builds and wires a fresh instance.
     */
    public static void registerWith(Registrar registrar) {
        final MatisseAndroidPlugin plugin = new MatisseAndroidPlugin();
        plugin.registrarActivityResult(registrar);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // All options are read up front for every method, even ones that ignore them. An argument
        // of an unexpected type throws ClassCastException, which the catch below answers with
        // notImplemented.
        try {
            // If either the call or the result is null, nothing runs and nothing is answered.
            if (call != null && result != null) {
                // Stored before parsing, so the catch block can answer it if parsing or dispatch
                // fails.
                mResult = result;
                // Counts below 1 are raised to 1. For example, a missing maxSize reads as 0 and
                // becomes 1.
                int maxImageSize = formatMaxChooseCount(call.argument("maxImageSize") != null ? (int) call.argument("maxImageSize") : 0);
                int maxVideoSize = formatMaxChooseCount(call.argument("maxVideoSize") != null ? (int) call.argument("maxVideoSize") : 0);
                int maxSize = formatMaxChooseCount(call.argument("maxSize") != null ? (int) call.argument("maxSize") : 0);

                boolean isSelectBoth = call.argument("isCanMixSelect") != null ? (boolean)call.argument("isCanMixSelect") : MetisseConstant.DEFAULT_MIX_SELECT;
                // A missing orientation falls back to the portrait constant before it is mapped to
                // an ActivityInfo value.
                int screenOrientation = formatScreenOrientation(call.argument("screenOrientation") != null ? (String) call.argument("screenOrientation") : MetisseConstant.SCREEN_PORTRAIT);
                int gridExpectedSize = call.argument("spanCount") != null ? (int) call.argument("spanCount") : MetisseConstant.DEFAULT_SPAN_COUNT;

                // Kept in fields rather than locals because they are needed only after the picker
                // returns, in onActivityResult.
                clipScaleX = call.argument("scaleX") != null ? (int)call.argument("scaleX") : MetisseConstant.DEFAULT_CLIP_SCALE_X;
                clipScaleY = call.argument("scaleY") != null ? (int)call.argument("scaleY") : MetisseConstant.DEFAULT_CLIP_SCALE_Y;

                int imageMemoryLimit = call.argument("imageMemoryLimit") != null ? (int) call.argument("imageMemoryLimit") : MetisseConstant.DEFAULT_IMAGE_MEMORY_LIMIT;
                int videoDurationLimit = call.argument("videoDurationLimit") != null ? (int) call.argument("videoDurationLimit") : MetisseConstant.DEFAULT_VIDEO_DURATION_LIMIT;
                int videoDurationMinLimit = call.argument("videoDurationMinLimit") != null ? (int) call.argument("videoDurationMinLimit") : 0;
                int videoMemoryLimit = call.argument("videoMemoryLimit") != null ? (int) call.argument("videoMemoryLimit") : 0;

                // Under the standard codec these must be sent as doubles from Dart; an integer
                // value arrives as Integer and fails this cast.
                double imageRadioMaxLimit = call.argument("imageRadioMaxLimit") != null ? (double) call.argument("imageRadioMaxLimit") : 0;
                double imageRadioMinLimit = call.argument("imageRadioMinLimit") != null ? (double) call.argument("imageRadioMinLimit") : 0;
                int imageWidthMaxLimit = call.argument("imageWidthMaxLimit") != null ? (int) call.argument("imageWidthMaxLimit") : 0;
                int imageHeightMaxLimit = call.argument("imageHeightMaxLimit") != null ? (int) call.argument("imageHeightMaxLimit") : 0;

                boolean maxAutoFinish = call.argument("maxAutoFinish") != null ? (boolean) call.argument("maxAutoFinish") : false;
                // The cast is unchecked, so the element types of the list are not verified here.
                List<String> msg = call.argument("msg") != null ? (List<String>) call.argument("msg") : new ArrayList<>();

                String method = call.method;
                // An unmatched method name leaves -1, which reaches the default branch and is
                // answered with notImplemented.
                int methodId = -1;
                switch (method) {
                    case "selectPhoto":
                        methodId = 1;
                        break;
                    case "selectVideo":
                        methodId = 2;
                        break;
                    case "savePhoto":
                        methodId = 9;
                        break;
                    //相册多选
                    case "selectFromAlbum":
                        methodId = 3;
                        break;
                    //相册裁切图片单选id为4
                    case "clipOneImage":
                        methodId = 4;
                        break;
                    //请求位置权限
                    case "requestLocation":
                        methodId = 5;
                        break;
                    //拍照
                    case "takePhoto":
                        methodId = 6;
                        break;
                        //配置终端号
                    case "addTerminal":
                        methodId = 7;
                        break;
                    case "downLoadFiles":
                        methodId = 8;
                        break;
                    case "selectPhotoWithoutCamera":
                        methodId = 10;
                        break;
                    case "selectVideoWithoutCamera":
                        methodId = 11;
                        break;
                    case "selectAll":
                        methodId = 0;
                        break;
                    case "selectAllWithoutCamera":
                        methodId = 12;
                        break;
                }
                // Case order does not matter here, because every case ends in break; default only
                // runs for ids that no case matches.
                switch (methodId) {
                    case 1:
                        // Picker flows do not receive the Result. Their answer arrives later
                        // through onActivityResult.
                        MatissePhotoHelper.selectPhoto(activity, maxSize, MimeType.ofImage(), screenOrientation, gridExpectedSize, imageMemoryLimit, imageRadioMaxLimit, imageRadioMinLimit, imageWidthMaxLimit, imageHeightMaxLimit, maxAutoFinish,msg);
                        break;
                    case 2:
                        MatissePhotoHelper.selectVideo(activity, maxSize, MimeType.ofVideo(), screenOrientation, gridExpectedSize, videoMemoryLimit, videoDurationLimit, videoDurationMinLimit,maxAutoFinish,msg);
                        break;
                    case 3:
                        // This variant receives neither a MimeType nor the msg list.
                        MatissePhotoHelper.selectFromAlbum(activity, maxSize, screenOrientation, gridExpectedSize, imageMemoryLimit, imageRadioMaxLimit, imageRadioMinLimit, imageWidthMaxLimit, imageHeightMaxLimit, maxAutoFinish);
                        break;
                    //相册裁剪图片单选
                    case 4:
                        // Single-image pick whose result is expected back under the to-clip
                        // request code. That result then starts TailorImageActivity.
                        MatissePhotoHelper.clipOnePhoto(activity, MimeType.ofImage(), screenOrientation, gridExpectedSize, imageMemoryLimit, imageRadioMaxLimit, imageRadioMinLimit, imageWidthMaxLimit, imageHeightMaxLimit,maxAutoFinish,msg);
                        break;
                    //请求位置权限及信息
                    case 5:
                        // Cases 5 to 9 hand mResult to the helper, which answers the call itself.
                        MatissePhotoHelper.requestLocation(activity, msg, mResult);
                        break;
                    //拍照
                    case 6:
                        MatissePhotoHelper.takePhoto(activity,msg,mResult);
                        break;
                    //配置终端号
                    case 7:
                        MatissePhotoHelper.addTerminal(activity,msg,mResult);
                        break;
                    case 8:
                        MatissePhotoHelper.downLoadFiles(activity,msg,mResult);
                        break;
                    case 9:
                        MatissePhotoHelper.savePhoto(activity, msg, mResult);
                        break;
                    case 10:
                        MatissePhotoHelper.selectPhotoWithoutCamera(activity, maxSize, MimeType.ofImage(), screenOrientation, gridExpectedSize, imageMemoryLimit, imageRadioMaxLimit, imageRadioMinLimit, imageWidthMaxLimit, imageHeightMaxLimit, maxAutoFinish,msg);
                        break;
                    case 11:
                        MatissePhotoHelper.selectVideoWithoutCamera(activity, maxSize, MimeType.ofVideo(), screenOrientation, gridExpectedSize, videoMemoryLimit, videoDurationLimit, videoDurationMinLimit,maxAutoFinish,msg);
                        break;
                    default:
                        // Reached for names not listed above.
                        mResult.notImplemented();
                        break;
                    case 0:
                        MatissePhotoHelper.selectAll(activity,maxImageSize,maxVideoSize,isSelectBoth,screenOrientation,gridExpectedSize,imageMemoryLimit,videoMemoryLimit,videoDurationLimit,videoDurationMinLimit,imageRadioMaxLimit,imageRadioMinLimit,imageWidthMaxLimit,imageHeightMaxLimit,maxAutoFinish,msg);
                        break;
                    case 12:
                        MatissePhotoHelper.selectAllWithoutCamera(activity,maxImageSize,maxVideoSize,isSelectBoth,screenOrientation,gridExpectedSize,imageMemoryLimit,videoMemoryLimit,videoDurationLimit,videoDurationMinLimit,imageRadioMaxLimit,imageRadioMinLimit,imageWidthMaxLimit,imageHeightMaxLimit,maxAutoFinish,msg);
                        break;
                }
            }
        }catch (Exception e){
            // Any exception from argument casting or from a helper is logged and answered with
            // notImplemented.
            Log.d("zxx","媒体选择异常:" + e.toString());
            e.printStackTrace();
            mResult.notImplemented();
        }


    }

    /**
     * Maps an orientation name to an ActivityInfo screen orientation, defaulting to portrait.
     */
    private int formatScreenOrientation(String orientation) {
        // Portrait is returned for empty input and for any string other than the three known
        // constants.
        int result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (TextUtils.isEmpty(orientation)) {
            return result;
        }
        if (TextUtils.equals(orientation, MetisseConstant.SCREEN_LANDSCAPE)) {
            result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            return result;
        } else if (TextUtils.equals(orientation, MetisseConstant.SCREEN_PORTRAIT)) {
            result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            return result;
        } else if (TextUtils.equals(orientation, MetisseConstant.SCREEN_SENSOR)) {
            result = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            return result;
        }
        return result;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // After this, a late activity result finds mResult null and answers nothing.
        mResult = null;
        channel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // A null binding is ignored, leaving the previous activity in place.
        if (binding == null) {
            return;
        }
        this.activityBinding = binding;
        this.activity = activityBinding.getActivity();
        // Without this listener, picker and clip results would never reach onActivityResult.
        this.activityBinding.addActivityResultListener(this);
        Log.d("zxx","获取到activity：" + activity.toString());
    }

    /**
     * Left empty: the activity and listener stay as they are until
     * onReattachedToActivityForConfigChanges replaces them with the new binding.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        if (binding == null) {
            return;
        }
        this.activityBinding = binding;
        this.activity = activityBinding.getActivity();
        // Registers on the new binding, so results from the recreated activity are delivered here.
        this.activityBinding.addActivityResultListener(this);
        Log.d("zxx","重配置获取到activity：" + activity.toString());
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
        // The listener is removed before the binding is dropped, because removal needs the
        // binding.
        activityBinding.removeActivityResultListener(this);
        activityBinding = null;
        Log.d("zxx","销毁binding");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Plain picker result: the pending call is answered with the list of chosen paths.
        if (requestCode == MetisseConstant.REQUEST_CODE_MATISSE && resultCode == RESULT_OK) {
            if (data == null || mResult == null) {
                // Returning without answering leaves the pending call open.
                return false;
            }
            List<String> selects = Matisse.obtainPathResult(data);
            if (selects == null || selects.isEmpty()) {
                return false;
            }
            // Only logs each path; the list is sent exactly as returned by obtainPathResult.
            for (String path : selects) {
                if (TextUtils.isEmpty(path)) {
                    path = "";
                }
                Log.d("zxx",path);
            }
            mResult.success(selects);
        }
        // Request 30 is the first step of clipping: the first picked image opens
        // TailorImageActivity, and the pending Result is answered when that activity returns
        // with request 20.
        if (requestCode == MetisseConstant.REQUEST_MATISSE_TO_CLIP && resultCode == RESULT_OK) {
            if (data == null || mResult == null) {
                return false;
            }
            List<String> selects = Matisse.obtainPathResult(data);
            if (selects == null || selects.isEmpty()) {
                return false;
            }

            // Only the first pick is clipped. Output goes to external storage under
            // matisse_plugin/img_cut, named by the current time in milliseconds plus .jpg. A
            // stored scale of 0 is replaced by the default ratio.
            TailorImageActivity.start(activity, selects.get(0), new File(Environment.getExternalStorageDirectory() + "/matisse_plugin/img_cut", System.currentTimeMillis() + ".jpg").getPath(), clipScaleX == 0 ? MetisseConstant.DEFAULT_CLIP_SCALE_X : clipScaleX, clipScaleY == 0 ? MetisseConstant.DEFAULT_CLIP_SCALE_Y : clipScaleY);
        }
        // TailorImageActivity returns under this request code, and its output path is read back
        // from the result Intent through ClipOptions.
        if (requestCode == MetisseConstant.REQUEST_CODE_CLIP && resultCode == RESULT_OK) {
            if (data == null || mResult == null) {
                return false;
            }
            TailorImageActivity.ClipOptions clipOptions = TailorImageActivity.ClipOptions.createFromBundle(data);
            String clippedImage = clipOptions.getOutputPath();
            // The clip flow answers with a single path string, while the plain picker answers with
            // a list.
            mResult.success(clippedImage);
            Log.d("zxx","裁剪后的图片:" + clippedImage);
        }
        // Backing out of the picker or the clipper answers the pending call with null.
        if ((requestCode == MetisseConstant.REQUEST_CODE_MATISSE || requestCode == MetisseConstant.REQUEST_MATISSE_TO_CLIP || requestCode == MetisseConstant.REQUEST_CODE_CLIP) && resultCode != RESULT_OK && mResult != null) {
            mResult.success(null);
        }

        // Returning false in every case tells Flutter the result was not consumed, so other
        // registered listeners still see it.
        return false;
    }

    /**
     * Raises any count below 1 to 1. For example, 0 becomes 1 and -3 becomes 1, while 5 stays 5.
     */
    private int formatMaxChooseCount(int maxCount) {
        if (maxCount < 1) {
            return 1;
        }
        return maxCount;
    }
}
