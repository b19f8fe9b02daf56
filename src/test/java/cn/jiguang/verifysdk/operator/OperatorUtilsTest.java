/*
 * Robolectric tests of the operator and network lookups, driven through the shadow telephony and
 * connectivity services. freshProcess clears every static flag and singleton these classes keep,
 * so each test starts as if in a new process. phone() sets up a SIM code, a registered-network
 * code and a set of connected network types. The tests fix how getNetOperator combines the SIM
 * code and the registered-network code, when a cached answer is reused or read again, when
 * forceAndWaitMobile may register its callback, and the code tables themselves.
 */
package cn.jiguang.verifysdk.operator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.jiguang.verifysdk.cache.VerifyCacheManager;
import cn.jiguang.verifysdk.network.NetworkInfoCollector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OperatorUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shadow serves the whole test; its registered callbacks and networks are what the
     * assertions inspect.
     */
    private final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    @Before
    public void freshProcess() {
        OperatorUtils.cachedOperator = null;
        OperatorUtils.operatorQueried = false;
        OperatorUtils.networkListenerRegistered = false;
        // Starting state: monitoring allowed, Huawei monitoring not allowed;
        // forceAndWaitMobileRegistersOnceWhereAllowed changes both.
        OperatorUtils.setNetworkMonitoringEnabled(true);
        OperatorUtils.setHuaweiNetworkMonitoring(false);
        // The flag is a private field, so it is cleared through reflection; the collector
        // singleton is cleared too, so a fake from an earlier test is not reused.
        ReflectionHelpers.setField(VerifyCacheManager.getInstance(), "listening", false);
        connectivity.clearAllNetworks();
        ReflectionHelpers.setStaticField(NetworkInfoCollector.class, "instance", null);
    }

    /**
     * Replaces all networks with one connected network per given type, using id type + 1 so the
     * ids differ: TYPE_MOBILE and TYPE_WIFI give networks 1 and 2.
     */
    private void phone(String simOperator, String networkOperator, int... connectedTypes) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(simOperator);
        shadowOf(telephony).setNetworkOperator(networkOperator);
        connectivity.clearAllNetworks();
        for (int type : connectedTypes) {
            connectivity.addNetwork(ShadowNetwork.newInstance(type + 1),
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    @Test
    public void getNetOperatorReadsTheSimThenTheRegisteredNetwork() {
        // SIM 46000 gives CM; the second element is the network type code, 1 for mobile only.
        phone("46000", "46001", ConnectivityManager.TYPE_MOBILE);
        assertArrayEquals(new String[]{"CM", "1"}, OperatorUtils.getNetOperator(context));
        // An unlisted SIM code falls back to the registered network 46011, which gives CT; mobile
        // plus Wi-Fi gives 3.
        phone("31026", "46011", ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI);
        assertArrayEquals(new String[]{"CT", "3"}, OperatorUtils.getNetOperator(context));
        // Empty codes and no networks give UNKNOWN and 0.
        phone("", "");
        assertArrayEquals(new String[]{"UNKNOWN", "0"}, OperatorUtils.getNetOperator(context));
        phone("", "46011", ConnectivityManager.TYPE_MOBILE);
        // A collector whose JSON has neither key; the test expects the operator to come from the
        // registered network 46011 (CT) and the type 1 from the connected mobile network.
        ReflectionHelpers.setStaticField(NetworkInfoCollector.class, "instance", new NetworkInfoCollector() {
            @Override
            public JSONObject getOperatorInfo(Context context) {
                return new JSONObject();
            }
        });
        assertArrayEquals(new String[]{"CT", "1"}, OperatorUtils.getNetOperator(context));
    }

    @Test
    public void cachedOperatorIsReadAfreshAfterANetworkChange() {
        OperatorUtils.initOperatorListener(context);
        OperatorUtils.initOperatorListener(context);
        // Two init calls must still leave exactly one callback.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        phone("46000", "", ConnectivityManager.TYPE_WIFI);
        String[] first = OperatorUtils.getCachedNetOperator(context);
        phone("46001", "", ConnectivityManager.TYPE_WIFI);
        // With no network event the SIM change goes unseen: the very same array object comes back.
        assertSame(first, OperatorUtils.getCachedNetOperator(context));
        // Simulating the default network appearing marks the cache stale, so the next read sees
        // SIM 46001: CU on Wi-Fi, 2.
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(9));
        assertArrayEquals(new String[]{"CU", "2"}, OperatorUtils.getCachedNetOperator(context));
    }

    @Test
    public void isCmOperatorMeansChinaMobileHongKong() {
        phone("45413", "");
        // Expected true only for the Hong Kong code 45413; mainland 46000 gives false.
        assertTrue(OperatorUtils.isCmOperator(context));
        phone("46000", "");
        assertFalse(OperatorUtils.isCmOperator(context));
    }

    @Test
    public void forceAndWaitMobileRegistersOnceWhereAllowed() {
        OperatorUtils.setNetworkMonitoringEnabled(false);
        OperatorUtils.forceAndWaitMobile(context);
        // With monitoring disabled no callback is registered.
        assertEquals(0, connectivity.getNetworkCallbacks().size());
        OperatorUtils.setNetworkMonitoringEnabled(true);
        // On a Huawei device nothing is registered until Huawei monitoring is allowed; after that,
        // two calls still register only one callback.
        ShadowBuild.setManufacturer("HUAWEI");
        OperatorUtils.forceAndWaitMobile(context);
        assertEquals(0, connectivity.getNetworkCallbacks().size());
        OperatorUtils.setHuaweiNetworkMonitoring(true);
        OperatorUtils.forceAndWaitMobile(context);
        OperatorUtils.forceAndWaitMobile(context);
        assertEquals(1, connectivity.getNetworkCallbacks().size());

        phone("46003", "", ConnectivityManager.TYPE_MOBILE);
        // The first read caches CT on mobile. onLost on the registered callback marks it stale, so
        // after the switch to Wi-Fi the next read gives CT, 2, while the earlier array keeps 1.
        String[] first = OperatorUtils.getCachedNetOperator(context);
        connectivity.getNetworkCallbacks().iterator().next().onLost(ShadowNetwork.newInstance(1));
        phone("46003", "", ConnectivityManager.TYPE_WIFI);
        assertArrayEquals(new String[]{"CT", "1"}, first);
        assertArrayEquals(new String[]{"CT", "2"}, OperatorUtils.getCachedNetOperator(context));
    }

    @Test
    public void operatorTableAndNetworkCodes() {
        // Pairs of code and expected type, including the unlisted 46010 and null, both of which
        // give 0; the code is passed as the assertion message so a failing row names itself.
        String[][] table = {{"46002", "1"}, {"46013", "1"}, {"46009", "2"}, {"46005", "3"}, {"45412", "4"}, {"46010", "0"}, {null, "0"}};
        for (String[] row : table) {
            assertEquals(row[0], row[1], NetworkInfoCollector.getOperatorType(row[0]));
        }
        phone("46007", "");
        // No connected networks, so networktype is "0"; both values are strings.
        assertEquals("{\"operatortype\":\"1\",\"networktype\":\"0\"}", NetworkInfoCollector.getInstance(context).getOperatorInfo(context).toString());
        phone("46007", "", ConnectivityManager.TYPE_WIFI);
        assertEquals(2, NetworkUtils.getNetWorkType(context));
        // A disconnected mobile network is skipped, so the type stays 2 for Wi-Fi alone.
        connectivity.addNetwork(ShadowNetwork.newInstance(5),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(2, NetworkUtils.getNetWorkType(context));
    }
}
