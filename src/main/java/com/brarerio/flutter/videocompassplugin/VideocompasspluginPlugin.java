/*
 * Flutter plugin that answers calls on the "videocompassplugin" method channel, either returning
 * the Android release string or compressing a video from a source path into a target path at a
 * chosen preset. Each compression method deletes and recreates the target file, then starts
 * VideoCompress with a listener. That listener completes the Flutter Result with true or false and
 * forwards progress as "onProgress" calls over the channel. The channel sits in a static field
 * that both registration paths overwrite, and every handler instance sends progress through it.
 */
package com.brarerio.flutter.videocompassplugin;

import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.File;
import java.io.IOException;

public class VideocompasspluginPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Shared by all instances. Whichever of onAttachedToEngine or registerWith ran last decides
   * where progress events go.
   */
  private static MethodChannel channel;
  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "videocompassplugin");
    // The handler is a fresh instance rather than this, but it still uses the same static channel.
    channel.setMethodCallHandler(new VideocompasspluginPlugin());
  }

  /**
   * Registration path for the older v1 embedding. It sets up the same channel name and handler as
   * onAttachedToEngine.
   */
  public static void registerWith(Registrar registrar) {
    channel = new MethodChannel(registrar.messenger(), "videocompassplugin");
    channel.setMethodCallHandler(new VideocompasspluginPlugin());
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
  }
  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // A null call returns without replying, so no Result is completed.
    if (call == null) return;

    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    }else if (call.method.equals("compassVideo")) {
      // A missing argument comes back as null, and new File(null) in the compression method then
      // throws NullPointerException.
      String originVideoPath = call.argument("path");
      String targetVideoPath = call.argument("compassPath");
      // Uses the auto preset, the same one used for quality 1 and 4 below.
      compassVideo(originVideoPath,targetVideoPath,result);
    }
    else if (call.method.equals("compassVideoTest")) {
      // A missing or non-integer quality fails on the unboxing here, before the switch.
      int quality = call.argument("quality");
      String originVideoPath = call.argument("path");
      String targetVideoPath = call.argument("compassPath");
      // Quality 1 and 4 both use the auto preset. Any other value answers false.
      switch (quality){
        case 1:
          compassVideo(originVideoPath,targetVideoPath,result);
          break;
        case 2:
          compressVideoMedium(originVideoPath,targetVideoPath,result);
          break;
        case 3:
          compressVideoHigh(originVideoPath,targetVideoPath,result);
          break;
        case 4:
          compressVideoAuto(originVideoPath,targetVideoPath,result);
          break;
        default:
          result.success(false);
          break;
      }
    } else {
      result.notImplemented();
    }
  }

  public void compassVideo(String originVideoPath, String targetVideoPath, final Result result) {

    File file = new File(targetVideoPath);
    // Any old output is removed first, so a failed run leaves at most an empty file, not stale
    // video.
    if (file.exists()) file.delete();
    try {
      // An IOException is only printed; compression still starts with the same target path.
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // The Result is completed once, by onSuccess or onFail. onStart does nothing, so the Dart
    // caller waits until one of them fires.
    VideoCompress.compressVideoAuto(originVideoPath, targetVideoPath, new VideoCompress.CompressListener() {
      @Override
      public void onStart() {
      }

      @Override
      public void onSuccess() {
        result.success(true);
      }

      @Override
      public void onFail() {
        result.success(false);
      }

      @Override
      public void onProgress(float percent) {
        // Progress arrives as a separate channel call carrying the raw percent float, not through
        // the pending Result.
        channel.invokeMethod("onProgress", percent);
      }

    });
  }

  /**
   * Same flow as compassVideo, but with the medium preset; reached only through compassVideoTest
   * with quality 2.
   */
  public void compressVideoMedium(String originVideoPath, String targetVideoPath, final Result result) {

    File file = new File(targetVideoPath);
    if (file.exists()) file.delete();
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    VideoCompress.compressVideoMedium(originVideoPath, targetVideoPath, new VideoCompress.CompressListener() {
      @Override
      public void onStart() {
      }

      @Override
      public void onSuccess() {
        result.success(true);
      }

      @Override
      public void onFail() {
        result.success(false);
      }

      @Override
      public void onProgress(float percent) {
        channel.invokeMethod("onProgress", percent);
      }

    });
  }

  /**
   * Same flow as compassVideo, but with the high preset; reached only through compassVideoTest
   * with quality 3.
   */
  public void compressVideoHigh(String originVideoPath, String targetVideoPath, final Result result) {

    File file = new File(targetVideoPath);
    if (file.exists()) file.delete();
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    VideoCompress.compressVideoHigh(originVideoPath, targetVideoPath, new VideoCompress.CompressListener() {
      @Override
      public void onStart() {
      }

      @Override
      public void onSuccess() {
        result.success(true);
      }

      @Override
      public void onFail() {
        result.success(false);
      }

      @Override
      public void onProgress(float percent) {
        channel.invokeMethod("onProgress", percent);
      }

    });
  }

  /**
   * Does the same as compassVideo, auto preset included; reached through compassVideoTest with
   * quality 4.
   */
  public void compressVideoAuto(String originVideoPath, String targetVideoPath, final Result result) {

    File file = new File(targetVideoPath);
    if (file.exists()) file.delete();
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    VideoCompress.compressVideoAuto(originVideoPath, targetVideoPath, new VideoCompress.CompressListener() {
      @Override
      public void onStart() {
      }

      @Override
      public void onSuccess() {
        result.success(true);
      }

      @Override
      public void onFail() {
        result.success(false);
      }

      @Override
      public void onProgress(float percent) {
        channel.invokeMethod("onProgress", percent);
      }

    });
  }
}
