/*
 * Sets up the Flutter host for the example. onCreate attaches the video plugin to the engine only,
 * and attaches the matisse plugin to both the engine and this activity through one
 * ActivityPluginBinding. onActivityResult later feeds that binding, so the matisse plugin sees the
 * results of activities it started.
 */
package com.brarerio.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.brarerio.flutter.videocompassplugin.VideocompasspluginPlugin;
import com.brarerio.matisse_android_plugin.MatisseAndroidPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * The Flutter app's activity: makes the engine and attaches both plugins to it as Flutter's
 * embedding does, and hands activity results to the plugins.
 */
public class ExampleActivity extends FragmentActivity {
    public final FlutterEngine engine = new FlutterEngine();
    private ActivityPluginBinding activityBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterPluginBinding binding = new FlutterPluginBinding(engine);
        new VideocompasspluginPlugin().onAttachedToEngine(binding);
        MatisseAndroidPlugin matissePlugin = new MatisseAndroidPlugin();
        matissePlugin.onAttachedToEngine(binding);
        // The binding is created only here, so onActivityResult depends on onCreate having run
        // first.
        activityBinding = new ActivityPluginBinding(this);
        matissePlugin.onAttachedToActivity(activityBinding);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityBinding.onActivityResult(requestCode, resultCode, data);
    }
}
