// Stand-in for Flutter's embedding (io.flutter): the v1 registration path.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public interface PluginRegistry {

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** A registrar over the host activity's binding and the engine's messenger. */
    class Registrar {
        private final ActivityPluginBinding binding;
        private final BinaryMessenger messenger;

        /**
         * Flutter's Registrar is an interface the engine implements; this stub builds one from a
         * binding and messenger.
         */
        public Registrar(ActivityPluginBinding binding, BinaryMessenger messenger) {
            this.binding = binding;
            this.messenger = messenger;
        }

        public BinaryMessenger messenger() {
            return messenger;
        }

        public Activity activity() {
            return binding.getActivity();
        }

        public Registrar addActivityResultListener(ActivityResultListener listener) {
            binding.addActivityResultListener(listener);
            return this;
        }
    }
}
