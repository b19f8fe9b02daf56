/*
 * Holds the helpers for the operator lookups. Its synchronized methods read and write the static
 * flags operatorQueried and networkListenerRegistered on OperatorUtils, under this class's lock.
 * StaleOnChange clears operatorQueried on any network change. shouldRefresh then returns true once
 * and sets the flag again, so a caller that checks it before using a cached operator re-reads the
 * operator after each change. The operator name comes from the MCC+MNC of the registered network,
 * mapped through NetworkInfoCollector's table into OPERATOR_NAMES.
 */
package cn.jiguang.verifysdk.operator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.jiguang.verifysdk.network.NetworkInfoCollector;

/**
 * Network helpers behind OperatorUtils; the cache state lives in OperatorUtils.
 */
public class NetworkUtils {
    /**
     * Indexed by the codes 0 to 4 from NetworkInfoCollector.getOperatorType, so the order must
     * follow that table: "3" gives CT.
     */
    private static final String[] OPERATOR_NAMES = {"UNKNOWN", "CM", "CU", "CT", "CMHK"};

    public static boolean isHuawei() {
        // Ignores case, so both "HUAWEI" and "Huawei" match.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Asks for the cellular network, once per process; its coming or going marks the cached
     * operator stale.
     */
    public static synchronized void registerNetworkListener(Context context) {
        if (OperatorUtils.networkListenerRegistered) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for a network with cellular transport and internet access; requestNetwork may bring
        // up mobile data even while Wi-Fi is the default.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.requestNetwork(request, new StaleOnChange());
        // Set only after requestNetwork returns, so if it throws the flag stays clear and a later
        // call tries again.
        OperatorUtils.networkListenerRegistered = true;
        JLogger.i("AndroidOperatorUtils", "registerNetworkListener");
    }

    /**
     * True once after the cached operator was marked stale.
     */
    public static synchronized boolean shouldRefresh() {
        // Example: after a network change the flag is false, so the first call returns true and
        // sets it; further calls return false until the next change.
        boolean refresh = !OperatorUtils.operatorQueried;
        OperatorUtils.operatorQueried = true;
        return refresh;
    }

    private static synchronized void markOperatorStale() {
        OperatorUtils.operatorQueried = false;
    }

    /**
     * The operator of the network the phone is registered on: CM, CU, CT, CMHK or UNKNOWN.
     */
    public static String getNetOperatorReflex(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Called through reflection. A missing method, a failed invoke or an exception inside
            // it is caught as ReflectiveOperationException and gives UNKNOWN. A null or unlisted
            // code maps to type 0, which is also UNKNOWN.
            String mccMnc = (String) TelephonyManager.class.getMethod("getNetworkOperator").invoke(telephonyManager);
            return OPERATOR_NAMES[Integer.parseInt(NetworkInfoCollector.getOperatorType(mccMnc))];
        } catch (ReflectiveOperationException e) {
            JLogger.e("AndroidOperatorUtils", "getNetOperatorReflex error:" + e);
            return "UNKNOWN";
        }
    }

    public static int getNetWorkType(Context context) {
        return NetworkInfoCollector.getNetworkType(context);
    }

    /**
     * Marks the cached operator stale whenever the network it watches comes or goes.
     */
    public static class StaleOnChange extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            markOperatorStale();
        }

        @Override
        public void onLost(Network network) {
            markOperatorStale();
        }
    }
}
