/*
 * Works out the device's mobile operator and network type as a two-element array of operator code
 * and network type as a decimal string. It first reads the collector's operator info JSON, and
 * only when that gives "UNKNOWN" falls back to NetworkUtils lookups. getCachedNetOperator keeps
 * the answer in a shared static field and recomputes it when NetworkUtils asks for a refresh. Two
 * static flags gate forceAndWaitMobile: the listener is registered only when general monitoring is
 * on, and on Huawei devices the Huawei flag, off by default, must also be set.
 */
package cn.jiguang.verifysdk.operator;

import android.content.Context;

import cn.jiguang.verifysdk.cache.VerifyCacheManager;
import cn.jiguang.verifysdk.network.NetworkInfoCollector;

import org.json.JSONObject;

public class OperatorUtils {
    /**
     * Read by forceAndWaitMobile; starts true, so listener registration happens unless a caller
     * turns it off.
     */
    private static boolean networkMonitoringEnabled = true;
    /**
     * Starts false, so Huawei devices skip listener registration until
     * setHuaweiNetworkMonitoring(true) is called.
     */
    private static boolean huaweiNetworkMonitoring = false;
    static boolean operatorQueried = false;
    static boolean networkListenerRegistered = false;
    /**
     * Stays null until the first getCachedNetOperator call fills it.
     */
    static String[] cachedOperator;


    /**
     * The Huawei check comes first, so on Huawei the general flag alone is not enough. Any
     * Throwable, including one from registration, is logged and swallowed, so callers never see a
     * failure.
     */
    public static void forceAndWaitMobile(Context context) {
        try {
            JLogger.d("AndroidOperatorUtils",
                    "forceAndWaiteMoblie: enableNetworkMonitoringOptimizer is " + networkMonitoringEnabled
                        +", Huawei:" + huaweiNetworkMonitoring);
            if (NetworkUtils.isHuawei() && !huaweiNetworkMonitoring) {
                JLogger.i("AndroidOperatorUtils", "forceAndWaiteMoblie: huawei close this");
                return;
            }
            if (networkMonitoringEnabled) {
                NetworkUtils.registerNetworkListener(context);
            }
        } catch (Throwable e) {
            JLogger.e("AndroidOperatorUtils", "updateCacheListener error:" + e);
        }
    }

    /**
     * 网络监听优化，默认开启。
     *
     * @param enable 是否开启网络监听优化
     */
    public static void setNetworkMonitoringEnabled(boolean enable) {
        JLogger.i("AndroidOperatorUtils", "enableNetworkMonitoringOptimizer:" + enable);
        networkMonitoringEnabled = enable;
    }

    /**
     * 华为是否主动启用网络监听优化，请谨慎操作
     *
     * @param enable 是否开启华为请求网络监听
     */
    public static void setHuaweiNetworkMonitoring(boolean enable) {
        JLogger.i("AndroidOperatorUtils", "enableHuaweiNetworkMonitoring:" + enable);
        huaweiNetworkMonitoring = enable;
    }

    /**
     * 判断运营商类型是否为 "4"（CMHK）
     * @return true/false
     */
    public static boolean isCmOperator(Context context) {
        // A null collector or null info gives false. A missing key gives "" and also false. There
        // is no try/catch here, so exceptions from the collector reach the caller.
        NetworkInfoCollector collector = NetworkInfoCollector.getInstance(context);
        if (collector != null) {
            JSONObject result = collector.getOperatorInfo(context);
            JLogger.d("AndroidOperatorUtils", "getOperatorFromCM :" + result);
            if (result != null) {
                String operatorType = result.optString("operatortype");
                return operatorType.equals("4");
            }
        }
        return false;
    }

    /**
     * 获取网络运营商
     *
     * @return [运营商, 网络类型]
     */
    public static String[] getNetOperator(Context context) {
        int netWorkType = 0;
        String netOperator = "UNKNOWN";
        try {
            // For example, operatortype "2" with networktype "13" gives ["CU","13"], and the
            // method returns that without a fallback.
            String[] result = getOperatorFromCM(context);
            netOperator = result[0];
            // A non-numeric network type throws here. The catch below then returns the operator
            // already taken from result[0], with type 0.
            netWorkType = Integer.valueOf(result[1]);
            JLogger.i("AndroidOperatorUtils", "[getOperatorFromCM] netOperator = " + netOperator+" netWorkType"+netWorkType);

            // The fallback runs for operatortype values outside 1 to 4, and also when the
            // collector has no info at all.
            if ("UNKNOWN".equals(netOperator)) {
                netOperator = NetworkUtils.getNetOperatorReflex(context);
                netWorkType = NetworkUtils.getNetWorkType(context);
                JLogger.i("AndroidOperatorUtils", "[getOperatorFrom getNetOperatorReflex] netOperator = " + netOperator);
            }
        } catch (Throwable e) {
            JLogger.e("AndroidOperatorUtils", "getNetOperator error:" + e);
        }

        // The type goes back to a string, so callers get the same array shape as
        // getOperatorFromCM.
        return new String[]{netOperator,Integer.toString(netWorkType)};
    }

    public static void initOperatorListener(Context context) {
        VerifyCacheManager.getInstance().init(context, "");
    }

    /**
     * get cached Operator.
     *
     * @return cached Operator.
     */
    public static String[] getCachedNetOperator(Context context) {
        // The cache is rebuilt whenever NetworkUtils.shouldRefresh() is true, so a refresh costs a
        // full getNetOperator call, including the fallback.
        if (NetworkUtils.shouldRefresh() || cachedOperator == null) {
            cachedOperator = getNetOperator(context);
        }
        return cachedOperator;
    }

    /**
     * 从 NetworkInfoCollector 的信息中获取运营商及网络类型
     * @return [CM/CU/CT/CMHK/UNKNOWN, 网络类型]
     */
    private static String[] getOperatorFromCM(Context context) {
        String netOperator = "UNKNOWN";
        String netWorkType = "0";
        try {
            NetworkInfoCollector collector = NetworkInfoCollector.getInstance(context);
            if (collector != null) {
                JSONObject  result = collector.getOperatorInfo(context);
                JLogger.d("AndroidOperatorUtils", "getOperatorFromCM :" + result);
                if (result != null) {
                    String operatorType = result.optString("operatortype");
                    // optString gives "" for a missing networktype, which keeps the "0" default.
                    if(!result.optString("networktype").isEmpty()){
                        netWorkType = result.optString("networktype");
                    }
                    // A missing operatortype reads as "" and lands in the default branch.
                    switch (operatorType) {
                        case "1":
                            return new String[]{"CM",netWorkType};
                        case "2":
                            return new String[]{"CU",netWorkType};
                        case "3":
                            return new String[]{"CT",netWorkType};
                        case "4":
                            return new String[]{"CMHK",netWorkType};
                        default:
                            return new String[]{"UNKNOWN",netWorkType};
                    }
                }
            }
        } catch (Throwable e) {
            JLogger.e("AndroidOperatorUtils", "getOperatorFromCM error:" + e);
        }
        // Reached only when the collector or its info is null, or when something above threw; both
        // fields then keep their defaults.
        return new String[]{netOperator,netWorkType};
    }

}
