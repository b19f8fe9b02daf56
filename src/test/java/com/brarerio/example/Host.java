/*
 * Test fixture around an ExampleActivity built with Robolectric and its engine's DartExecutor.
 * Tests send MethodCalls on the channel names, and the recorder Result appends every reply to
 * answers; calls the platform side sends back on VIDEO collect in sentBack. Plugin work is posted
 * to the main looper, so every step that triggers it ends by idling, and await keeps idling while
 * background threads finish. answerPermissions, startedActivity and returnResult play the system's
 * part: delivering permission results, launching activities started for result and routing their
 * results back.
 */
package com.brarerio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: ExampleActivity, the Dart side's calls and answers, and the user's replies. */
public class Host {
    public static final String MATISSE = "plugins.flutter.brarerio.com/matisse_plugin";
    public static final String VIDEO = "videocompassplugin";
    /**
     * The entry recorder() appends when a handler answers notImplemented.
     */
    public static final String NOT_IMPLEMENTED = "notImplemented";

    /**
     * setup() runs create, start and resume, so the activity's engine exists before the next field
     * reads it. The messenger field depends on this one being initialized first.
     */
    public final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    public final BinaryMessenger messenger = activity.engine.getDartExecutor();
    /** Each answer: its value, NOT_IMPLEMENTED, or "error:" and its code. */
    public final List<Object> answers = new ArrayList<>();
    /**
     * Calls the platform side sends toward Dart on VIDEO, such as the onProgress calls during
     * compression.
     */
    public final List<MethodCall> sentBack = new ArrayList<>();

    public Host() {
        // Captures VIDEO calls headed to Dart into sentBack. Only this channel is listened to.
        messenger.setDartListener(VIDEO, sentBack::add);
    }

    /**
     * Reads the arguments as key, value pairs; for example, args("a", 1, "b", 2) gives {a=1, b=2}.
     * A later duplicate key overwrites the earlier one, a non-String key fails its cast, and an
     * odd count runs past the array's end.
     */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Idling after the send runs the handler's posted work before returning. Answers produced on
     * background threads can still be missing, which is what await covers.
     */
    public void call(String channel, String method, Map<String, Object> arguments) {
        messenger.send(channel, new MethodCall(method, arguments), recorder());
        idle();
    }

    /** A Result that adds each answer to answers. */
    public MethodChannel.Result recorder() {
        // Every Result from here writes to the same list, so the answers from several calls
        // interleave in the order they arrive.
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add("error:" + errorCode);
            }

            @Override
            public void notImplemented() {
                answers.add(NOT_IMPLEMENTED);
            }
        };
    }

    /**
     * Runs every task queued on the main looper now, including tasks those tasks post.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while work goes on in the background. */
    public static void await(BooleanSupplier condition) {
        // Gives up silently after 60 seconds and leaves the caller's assertions to fail. The short
        // sleep between passes lets background threads make progress.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            SystemClock.sleep(5);
        }
    }

    /** Installing with every permission the manifest asks for granted. */
    public void grantAll() throws PackageManager.NameNotFoundException {
        // GET_PERMISSIONS fills requestedPermissions from the manifest, and all of them are
        // granted at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The user answers the system's last permission request: grant, deny, or deny for good. */
    public void answerPermissions(boolean grant, boolean askAgain) {
        answerPermissions(activity, grant, askAgain);
    }

    /**
     * Only works after a permission request has been made, since it reads the last one. The
     * results array starts at 0, which is PERMISSION_GRANTED, so only denials need writing. Grants
     * are also applied to the application so later permission checks pass. A denial sets whether a
     * rationale may be shown; askAgain false is what the permission code treats as denied for
     * good.
     */
    public static void answerPermissions(Activity activity, boolean grant, boolean askAgain) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
            }
        }
        // Carries the names and results under the extras Activity reads when it turns a dispatched
        // result into a permission result.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" who makes Activity handle this as a permission result
        // rather than an ordinary activity result, delivered with the request's own code.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "user"));
        idle();
    }

    /** The device's permission groups, as a phone holds them. */
    public void registerPermissionGroups(String... groups) {
        for (String group : groups) {
            PermissionGroupInfo info = new PermissionGroupInfo();
            info.name = group;
            info.packageName = "android";
            // The group's last segment, lowercased, picks the system resources; for example
            // "android.permission-group.LOCATION" gives "location", hence permgrouplab_location
            // and perm_group_location. If no label resource exists, getIdentifier yields 0 and
            // getString throws.
            String name = group.substring(group.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            info.labelRes = Resources.getSystem().getIdentifier("permgrouplab_" + name, "string", "android");
            info.icon = Resources.getSystem().getIdentifier("perm_group_" + name, "drawable", "android");
            info.nonLocalizedLabel = activity.getString(info.labelRes);
            shadowOf(activity.getPackageManager()).addPermissionGroupInfo(info);
        }
    }

    /** Starts the activity the host last started for result, as the system would. */
    public <T extends Activity> T startedActivity(Class<T> type) {
        // Peeking leaves the launch queued, so the matching returnResult can still take it.
        // Waiting covers launches that come after background work.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(type, shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands a finished activity's result back to the host. */
    public void returnResult(Activity finished) {
        // Takes the oldest launch started for result, so each startedActivity must be matched by
        // one returnResult, in the same order.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }
}
