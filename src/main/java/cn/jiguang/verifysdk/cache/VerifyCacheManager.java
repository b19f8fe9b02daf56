/*
 * Keeps one shared instance. Its first init subscribes to default-network changes with
 * NetworkUtils.StaleOnChange, so each change marks the cached operator stale; later calls do
 * nothing.
 */
package cn.jiguang.verifysdk.cache;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.jiguang.verifysdk.operator.NetworkUtils;

/**
 * Keeps the cached operator in step with the default network.
 */
public class VerifyCacheManager {
    private static final VerifyCacheManager INSTANCE = new VerifyCacheManager();
    private boolean listening;

    public static VerifyCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers, once, a default-network callback that marks the cached operator stale on each
     * change.
     */
    public synchronized void init(Context context, String name) {
        // The method is synchronized and checks this flag, so two threads calling at once still
        // register only one callback.
        if (listening) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(new NetworkUtils.StaleOnChange());
        listening = true;
    }
}
