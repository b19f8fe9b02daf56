/*
 * Reports two codes: the SIM's operator, mapped from its MCC+MNC through a fixed table, and the
 * kinds of connected network, as a sum of flags. They can be read separately through the static
 * methods or together as one JSON object. NetworkUtils reuses both static methods. The instance
 * lives in a lazily created static field, which the tests replace with a fake.
 */
package cn.jiguang.verifysdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the SIM's operator and the data networks that are up.
 */
public class NetworkInfoCollector {
    private static NetworkInfoCollector instance;

    /**
     * Creates the instance on first use under the class lock; the context is not stored.
     */
    public static synchronized NetworkInfoCollector getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkInfoCollector();
        }
        return instance;
    }

    /**
     * @return {"operatortype": "0".."4", "networktype": "0".."3"}
     */
    public JSONObject getOperatorInfo(Context context) {
        // Example: SIM 46007 with only Wi-Fi connected gives
        // {"operatortype":"1","networktype":"2"}; the network type is turned into a string so that
        // both values are strings.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return new JSONObject()
                    .put("operatortype", getOperatorType(telephonyManager.getSimOperator()))
                    .put("networktype", Integer.toString(getNetworkType(context)));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * MCC+MNC to "1" China Mobile, "2" China Unicom, "3" China Telecom, "4" China Mobile Hong Kong,
     * "0" otherwise.
     */
    public static String getOperatorType(String mccMnc) {
        // Switching on a null String would throw, so null is handled first. Empty and unlisted
        // codes fall to the default and give "0".
        if (mccMnc == null) {
            return "0";
        }
        switch (mccMnc) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
            case "46013":
                return "1";
            case "46001":
            case "46006":
            case "46009":
                return "2";
            case "46003":
            case "46005":
            case "46011":
                return "3";
            case "45412":
            case "45413":
                return "4";
            default:
                return "0";
        }
    }

    /**
     * 0 none, 1 mobile data, 2 Wi-Fi, 3 both.
     */
    public static int getNetworkType(Context context) {
        // Adds flags instead of choosing one type: a connected mobile network adds 1 and connected
        // Wi-Fi adds 2, so both give 3. Disconnected networks and other transport types add
        // nothing.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobile = false;
        boolean wifi = false;
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.isConnected()) {
                // With |= a type stays counted once any network of that type is connected, so two
                // mobile networks still add only 1.
                mobile |= info.getType() == ConnectivityManager.TYPE_MOBILE;
                wifi |= info.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return (mobile ? 1 : 0) + (wifi ? 2 : 0);
    }
}
