/*
 * Tests the calls on the two plugin channels, reached both through the host activity's engine and
 * through a Registrar. It also covers the hint dialog shown while a permission call waits, the
 * settings dialog after a permanent denial, and the preference-backed result sequence of
 * MatissePhotoHelper.checkAllPermissionsGranted. Each test builds a fresh Host, sends MethodCalls
 * and lets the main looper run. It then plays the user's answer to the last permission request and
 * compares the whole recorded answers list, in order.
 */
package com.brarerio.example;

import static com.brarerio.example.Host.MATISSE;
import static com.brarerio.example.Host.NOT_IMPLEMENTED;
import static com.brarerio.example.Host.VIDEO;
import static com.brarerio.example.Host.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import com.brarerio.flutter.videocompassplugin.VideocompasspluginPlugin;
import com.brarerio.matisse_android_plugin.MatisseAndroidPlugin;
import com.brarerio.matisse_android_plugin.R;
import com.brarerio.matisse_android_plugin.matisse.MatissePhotoHelper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * The "msg" argument of a permission call: the hint dialog shows the first element as its
     * title and the second as its message.
     */
    private static final List<String> MSG = Arrays.asList("相机", "用于拍照");

    @Test
    public void embeddingPathAnswersPlatformVersionAndUnknownMethods() {
        Host host = new Host();
        // Answers are appended in call order, so the expected list shows that selectPhoto with a
        // maxSize argument also gets notImplemented on this path, like the unknown method names on
        // both channels.
        host.call(VIDEO, "getPlatformVersion", null);
        host.call(VIDEO, "nope", null);
        host.call(MATISSE, "nope", null);
        host.call(MATISSE, "selectPhoto", args("maxSize", "9"));
        assertEquals(Arrays.asList("Android 15", NOT_IMPLEMENTED, NOT_IMPLEMENTED, NOT_IMPLEMENTED), host.answers);
    }

    @Test
    public void registrarPathPutsBothHandlersOnTheChannels() {
        Host host = new Host();
        FlutterEngine engine = new FlutterEngine();
        // This engine's DartExecutor is not Host's messenger, so both registerWith calls must
        // attach their handlers here for the sends below to reach them.
        Registrar registrar = new Registrar(new ActivityPluginBinding(host.activity), engine.getDartExecutor());
        VideocompasspluginPlugin.registerWith(registrar);
        MatisseAndroidPlugin.registerWith(registrar);
        // Replies still reach host.answers because recorder() writes to that list whatever
        // messenger delivers them.
        engine.getDartExecutor().send(VIDEO, new MethodCall("getPlatformVersion", null), host.recorder());
        engine.getDartExecutor().send(MATISSE, new MethodCall("takePhoto", args("msg", MSG)), host.recorder());
        // Runs the queued main-thread work so takePhoto has issued its permission request before
        // answerPermissions reads the last request.
        Host.idle();
        host.answerPermissions(true, false);
        assertEquals(Arrays.asList("Android 15", true), host.answers);
    }

    @Test
    public void permissionCallsAnswerTheUsersChoiceUnderTheHint() {
        Host host = new Host();
        // takePhoto requests only CAMERA, as asserted below, and shows the hint dialog while the
        // request is open.
        host.call(MATISSE, "takePhoto", args("msg", MSG));
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals("相机", ((TextView) hint.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("用于拍照", ((TextView) hint.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        // Granting both closes the hint and answers true.
        host.answerPermissions(true, false);
        assertFalse(hint.isShowing());
        assertEquals(Arrays.asList(true), host.answers);

        // Each method answers false after a denial with askAgain true, so with the first call's
        // true there are five answers.
        for (String method : new String[]{"requestLocation", "addTerminal", "downLoadFiles", "savePhoto"}) {
            host.call(MATISSE, method, args("msg", MSG));
            host.answerPermissions(false, true);
        }
        assertEquals(Arrays.asList(true, false, false, false, false), host.answers);
    }

    @Test
    public void permanentDenialShowsTheSettingsDialog() {
        Host host = new Host();
        // Registers the location group with the package manager so the permission group of the
        // location request resolves.
        host.registerPermissionGroups("android.permission-group.LOCATION");
        host.call(MATISSE, "requestLocation", args("msg", MSG));
        // A denial with askAgain false counts as denied for good, and the settings dialog appears
        // with the fixed message below.
        host.answerPermissions(false, false);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertEquals("您需要到设置页面手动开启权限",
                ((TextView) settings.findViewById(com.permissionx.guolindev.R.id.messageText)).getText().toString());
        // The negative button closes the dialog without leaving the app, and after idling the call
        // answers false.
        settings.findViewById(com.permissionx.guolindev.R.id.negativeBtn).performClick();
        Host.idle();
        assertEquals(Arrays.asList(false), host.answers);
    }

    @Test
    public void checkAllPermissionsGrantedFollowsItsSequence() {
        Host host = new Host();
        String[] camera = {Manifest.permission.CAMERA};
        // The flag lives in the FILE_NAME preferences under PERMISSION_KEY followed by the
        // permission name.
        String flag = MatissePhotoHelper.PERMISSION_KEY + Manifest.permission.CAMERA;
        // On the first check of an ungranted permission the result is false and the flag is stored
        // as true.
        assertFalse(MatissePhotoHelper.checkAllPermissionsGranted(host.activity, camera));
        assertTrue(host.activity.getSharedPreferences(MatissePhotoHelper.FILE_NAME, 0).getBoolean(flag, false));
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // While a rationale may be shown, the result is true even though CAMERA is still not
        // granted.
        assertTrue(MatissePhotoHelper.checkAllPermissionsGranted(host.activity, camera));
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // The extra "mark" entry lets the count below show the check neither removed the flag nor
        // added keys.
        host.activity.getSharedPreferences(MatissePhotoHelper.FILE_NAME, 0).edit().putBoolean(flag, true).putString("mark", "x").apply();
        assertFalse(MatissePhotoHelper.checkAllPermissionsGranted(host.activity, camera));
        assertEquals(2, host.activity.getSharedPreferences(MatissePhotoHelper.FILE_NAME, 0).getAll().size());
    }
}
