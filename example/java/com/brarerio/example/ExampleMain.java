/*
 * Runs the plugins without a device. main stores its arguments in a system property, because JUnit
 * builds the test class itself and passes it nothing, then runs DartSide under Robolectric and
 * exits with 0 or 1. DartSide reads the arguments back as channel, method and optional JSON groups
 * and sends each call over the host's messenger. It prints the reply through Answer, prints calls
 * coming back towards Dart, and pumps the main looper until the call is answered or an activity is
 * started. fromJson turns JSON into the maps and lists that method call arguments use.
 */
package com.brarerio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Starts ExampleActivity under Robolectric and plays the Dart side: sends each call given as
 * {@code CHANNEL METHOD [JSON arguments]} and prints what comes back.
 */
public class ExampleMain {
    private static final String CALLS = "example.calls";

    public static void main(String[] args) {
        // Joined with newlines so that run() can split them back into the same list.
        System.setProperty(CALLS, String.join("\n", args));
        Result result = JUnitCore.runClasses(DartSide.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class DartSide {
        @Test
        public void run() throws Exception {
            Host host = new Host();
            host.grantAll();
            ExampleActivity activity = host.activity;
            BinaryMessenger messenger = host.messenger;
            String[] args = System.getProperty(CALLS).split("\n");
            // Steps two at a time over channel and method; a lone trailing channel with no method
            // is skipped because i + 1 must be in range. Example: a, m, {"x":1}, b, n calls m on a
            // with {x=1}, the extra i++ makes i 1, and the step of two lands on b.
            for (int i = 0; i + 1 < args.length; i += 2) {
                String channel = args[i];
                String method = args[i + 1];
                Object arguments = null;
                // An argument counts as JSON only when it starts with "{"; anything else is taken
                // as the next channel.
                if (i + 2 < args.length && args[i + 2].startsWith("{")) {
                    arguments = fromJson(new JSONObject(args[i + 2]));
                    i++;
                }
                // Registered before the send, so calls the plugin makes towards Dart on this
                // channel while handling the call are printed with "<-".
                messenger.setDartListener(channel, call -> System.out.println("<- " + channel + " " + call.method + " " + call.arguments));
                System.out.println("-> " + channel + " " + method + " " + arguments);
                Answer answer = new Answer();
                messenger.send(channel, new MethodCall(method, arguments), answer);
                // The wait ends at the first of three things: the reply arrives, an activity is
                // started, or 600,000 ms (ten minutes) pass.
                long deadline = System.currentTimeMillis() + 600_000;
                Intent started = null;
                while (!answer.answered && started == null && System.currentTimeMillis() < deadline) {
                    // Runs work posted to the main thread; VideoCompress, for one, posts all its
                    // listener calls there, so they run only inside this loop. The 5 ms sleep
                    // gives worker threads time between passes.
                    shadowOf(Looper.getMainLooper()).idle();
                    started = shadowOf(activity).getNextStartedActivity();
                    Thread.sleep(5);
                }
                if (started != null) {
                    System.out.println("started " + started);
                }
            }
        }
    }

    /**
     * Converts recursively: objects become HashMaps, arrays become ArrayLists, and strings,
     * numbers, booleans and JSONObject.NULL come back unchanged. Example: {"a":[1,{"b":true}]}
     * becomes {a=[1, {b=true}]}.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * Any kind of reply sets answered, which ends the wait loop in run(); a new Answer is made for
     * each call, so the flag starts false every time.
     */
    private static class Answer implements MethodChannel.Result {
        boolean answered;

        @Override
        public void success(Object result) {
            answered = true;
            System.out.println("<= " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            System.out.println("<= error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answered = true;
            System.out.println("<= notImplemented");
        }
    }
}
