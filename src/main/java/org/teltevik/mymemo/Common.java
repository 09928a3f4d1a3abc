/*
 * Holds the site addresses and the app version number that VersionCheck compares against. It also
 * offers static helpers for network checks, centered toasts and the current year-month string. All
 * members are static, so callers never need an instance.
 */
package org.teltevik.mymemo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Gravity;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Common {
    private final static String TAG = "Common";

    public static String siteDomain = "memo-site.example";
    public static String siteUrl = "https://mm.memo-site.example/";

    public static String versionChkUrl = "https://mm.memo-site.example/mymemo_appversion.jsp";
    public static String apkUrl = "https://android1.memo-site.example/MyMemo/MyMemo.apk";
    /**
     * VersionCheck compares this numerically with the server's number; a larger server number
     * means an update exists.
     */
    public static int myAppVersion = 202602090;

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_3G = 1;
    public static final int NETWORK_WIFI = 2;
    public static final int NETWORK_ETC = 3;

    private static Toast _toast;


    /**
     * True only when the active network carries Wi-Fi, cellular or VPN transport. No active
     * network, no capabilities, a null ConnectivityManager or any other transport, such as
     * Ethernet, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if(networkCapabilities != null) {
                if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) { // WIFI
                    return true;
                } else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) { // 3G, 4G, LTE, 5G
                    return true;
                } else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) { // VPN
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Creates a new long, centered Toast on each call and keeps the latest one in _toast.
     */
    public static void makeToast(Context context, String msg){
        _toast = Toast.makeText(context,msg,Toast.LENGTH_LONG);
        int offsetX=0;
        int offsetY=0;
        _toast.setGravity(Gravity.CENTER,offsetX, offsetY);
        _toast.show();
    }

    /**
     * Returns six characters from the current time in the default time zone: the four-digit year
     * followed by the two-digit month, formatted with the default locale.
     */
    public static String GetDateYYYYMM() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM", Locale.getDefault());

        Date resultDate = new Date(System.currentTimeMillis());

        return sdf.format(resultDate);
    }
}
