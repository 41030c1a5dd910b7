/*
 * Gathers device, network and locale details as strings for callers, and launches system actions:
 * downloads, app-store pages, browser links, deep links and runtime permission requests. Each
 * reader is a static method that reads platform services on demand, and none keeps state. Most of
 * them swallow failures and return an empty string, false or -1 instead of throwing.
 * getConnectionType builds on isWifiConnected and getNetworkGeneration, the openers share
 * canHandleIntent, and downloadWithTracking stores its track list under the id that
 * enqueueDownload returns.
 */
package com.cysarel.util;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cysarel.cache.StringCache;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class ActionLauncher {
    /**
     * Four edges held as doubles, with no checks that left is at most right or top at most bottom.
     */
    static class Box {
        double bottom;
        double left;
        double right;
        double top;
    }

    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getBrand() {
        return Build.BRAND;
    }

    static String getConnectionType(Context context) {
        if (isWifiConnected(context)) {
            return "wifi";
        }
        switch (getNetworkGeneration(context)) {
            case 2:
                return "2g";
            case 3:
                return "3g";
            case 4:
                return "4g";
            default:
                return "unknown";
        }
    }

    /**
     * The context is not read; every edge starts at 0.0.
     */
    static Box createEmptyBox(Context context) {
        Box result = new Box();
        result.left = 0.0d;
        result.top = 0.0d;
        result.right = 0.0d;
        result.bottom = 0.0d;
        return result;
    }

    /**
     * Pixel width divided by density gives dp, and adding 0.5 before the int cast rounds to the
     * nearest whole number, e.g. 1080 px at density 2.75 gives 392.7 + 0.5 = 393.2, so 393.
     */
    public static int getScreenWidthDp() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density + 0.5);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns "" when the telephony service is missing, when the id is null, and when any
     * exception is thrown, such as a SecurityException without phone-state permission.
     */
    public static String getDeviceImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            String imei;
            // Android O and later read the id with getImei; older releases fall back to
            // getDeviceId.
            if (getSdkVersion() >= Build.VERSION_CODES.O) {
                imei = tm.getImei();
            } else {
                imei = tm.getDeviceId();
            }
            if (imei == null) {
                imei = "";
            }
            return imei;
        } catch (Exception e) {
            return "";
        }
    }

    static String getDeviceType() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        double widthPixels = metrics.widthPixels;
        double heightPixels = metrics.heightPixels;
        // The pixel diagonal divided by density times 160 gives inches, e.g. 1080x1920 at density
        // 3 gives sqrt(4852800) ≈ 2202.9 / 480 ≈ 4.59, so "phone", while 1600x2560 at density 2
        // gives ≈ 3018.9 / 320 ≈ 9.43, so "tablet".
        double diagonalSquared = (widthPixels * widthPixels) + (heightPixels * heightPixels);
        // a diagonal of at least 8 inches counts as a tablet
        return Math.sqrt(diagonalSquared) / (metrics.density * DisplayMetrics.DENSITY_DEFAULT) >= 8.0 ? "tablet" : "phone";
    }

    static String getOrientation(Context context) {
        return isLandscape(context) ? "landscape" : "portrait";
    }

    public static boolean isTablet() {
        return TextUtils.equals(getDeviceType(), "tablet");
    }

    private static boolean isLandscape(Context context) {
        // square and undefined orientations count as portrait
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static boolean isSimReady(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Maps the telephony network type to 2, 3 or 4. When no SIM is ready the type stays 0, and it
     * falls into the default case like any type not listed here, so getConnectionType then reports
     * "unknown".
     */
    private static int getNetworkGeneration(Context context) {
        int networkType = 0;
        if (isSimReady(context)) {
            networkType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        }
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Wi-Fi is checked first, and any exception from either check yields false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            return isWifiConnected(context) || isMobileConnected(context);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null context yields false; otherwise only a connected Wi-Fi network counts, and a missing
     * NetworkInfo also gives false.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }

    public static boolean isMobileConnected(Context context) {
        if (context != null) {
            NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }

    /**
     * A SecurityException, for example when phone-state permission has not been granted, is
     * swallowed, and a null id also becomes "".
     */
    static String getSubscriberId(Context context) {
        String subscriberId = null;
        try {
            subscriberId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {
        }
        if (subscriberId == null) {
            subscriberId = "";
        }
        return subscriberId;
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getStoredString(Context context) {
        return SettingsStore.getInstance(context).getValue("");
    }

    static String getModel() {
        return Build.MODEL;
    }

    /**
     * Queues the URL with the system DownloadManager, keeps its notification visible, and shows a
     * toast naming fileName. The returned id identifies the download; any Throwable logs and
     * returns -1, the value downloadWithTracking tests for.
     */
    public static long enqueueDownload(Context context, String httpUrl, String fileName) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(httpUrl));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            long refId = downloadManager.enqueue(request);
            Toast.makeText(context, "downloading: " + fileName, Toast.LENGTH_SHORT).show();
            return refId;
        } catch (Throwable e) {
            AdLogger.debug("SystemUtils", "No permission to write to external storage");
            return -1;
        }
    }

    /**
     * The store package name is whatever follows the first '=' in url. Each market package is
     * tried in list order, and the first one that starts returns true; if that one fails, the
     * error is logged and the next one is tried.
     */
    public static boolean openAppMarket(Context ctx, List<String> marketPackages, String url) {
        String pkgName = getPackageNameByUrl(url);
        if (TextUtils.isEmpty(pkgName)) {
            AdLogger.debug("SystemUtils", "cannot found app package name");
            return false;
        }
        // An empty package name has already returned false, so the market link always carries a
        // non-empty id.
        String marketUrl = "market://details?id=" + pkgName;
        if (marketPackages != null) {
            for (String marketPackage : marketPackages) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                    intent.setPackage(marketPackage);
                    ctx.startActivity(intent);
                    AdLogger.debug("SystemUtils", "opened app with " + marketPackage + " to " + pkgName);
                    return true;
                } catch (Exception e) {
                    AdLogger.debug("SystemUtils", "open app market failed: marketPackage: " + marketPackage + " package: " + pkgName, e);
                }
            }
        }
        // When the list is null, empty or every package failed, the system resolves the market
        // link without a set target.
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            return true;
        } catch (Exception innerException) {
            AdLogger.error("SystemUtils", "open app market jump with location error", innerException);
            return false;
        }
    }

    private static String getPackageNameByUrl(String url) {
        try {
            return url.substring(url.indexOf("=") + 1).trim();
        } catch (Exception e) {
            AdLogger.debug("SystemUtils", "getPackageNameByUrl error:", e);
            return "";
        }
    }

    public static void openUrl(Context ctx, String url) {
        try {
            // The url is percent-decoded before parsing, so "%3A" becomes ":". Failures are only
            // logged.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(url, "UTF-8"))));
        } catch (Exception e) {
            AdLogger.error("SystemUtils", "handleMraidOpen: ", e);
        }
    }

    /**
     * Asks only for permissions that needsStoragePermission or needsPhoneStatePermission report,
     * combining both into one request when both are needed. All requests use code 0, so a result
     * handler cannot tell them apart by code.
     */
    public static void requestPhonePermissions(Context context) {
        try {
            if (context instanceof Activity) {
                Activity hostActivity = (Activity) context;
                if (needsStoragePermission(hostActivity) && needsPhoneStatePermission(hostActivity)) {
                    // Below Android M the request goes through ActivityCompat; from M on it goes
                    // through the Activity's own requestPermissions.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        return;
                    } else {
                        hostActivity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        return;
                    }
                } else if (needsPhoneStatePermission(hostActivity)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                        return;
                    } else {
                        hostActivity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                        return;
                    }
                } else if (needsStoragePermission(hostActivity)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        return;
                    } else {
                        hostActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached only when context is not an Activity, because every branch inside the
            // Activity case returns.
            AdLogger.debug("su", "request permission error for context not an activity");
        } catch (Throwable e) {
            AdLogger.debug("su", "request permissions error: " + e.getMessage());
        }
    }

    /**
     * Locale.CHINESE prints as "zh", so only a default locale string of exactly "zh" matches;
     * "zh_CN" does not.
     */
    static boolean isChineseLocale() {
        return TextUtils.equals(getLocale(), Locale.CHINESE.toString());
    }

    static String getLocale() {
        // for example "en_US"
        return Locale.getDefault().toString();
    }

    /**
     * True only when denied and the system would not show a rationale.
     */
    private static boolean needsStoragePermission(Activity activity) {
        // Because of the rationale check, a permission for which the system would show a rationale
        // is reported as not needed and is never requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED && !activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Same rule as needsStoragePermission, applied to phone-state access: denied and no rationale.
     */
    private static boolean needsPhoneStatePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED && !activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
        }
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the browser. Checking for a handler
     * first avoids startActivity throwing when nothing can show the url.
     */
    public static boolean openInSystemBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (canHandleIntent(context, intent)) {
            context.startActivity(intent);
            return true;
        }
        AdLogger.debug("SystemUtils", "cannot open system browser, url is:" + url);
        return false;
    }

    /**
     * Opens the deep link when an app can handle it; false otherwise, so the caller can fall back
     * to the click url.
     */
    public static boolean openDeepLink(Context ctx, String deepLink, String clickUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (canHandleIntent(ctx, intent)) {
            ctx.startActivity(intent);
            return true;
        }
        AdLogger.debug("SystemUtils", "cannot open deep link:" + deepLink + ", click url is:" + clickUrl);
        return false;
    }

    /**
     * A privacy link the WebView does not load itself opens like any url in the system browser.
     */
    public static void openPrivacyPage(Activity activity, String url) {
        openInSystemBrowser(activity, url);
    }

    /**
     * Any activity at all that matches the intent counts; the query uses no flags.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    /**
     * The track list is saved only after a successful enqueue, under the download id as a string,
     * e.g. id 42 is stored under "42".
     */
    public static boolean downloadWithTracking(Context context, String httpUrl, String fileName, List<String> tracks) {
        long id = enqueueDownload(context, httpUrl, fileName);
        if (id == -1) {
            return false;
        }
        StringCache.getInstance(context).putList(String.valueOf(id), tracks);
        return true;
    }

    /**
     * A null operator code becomes "".
     */
    static String getSimOperator(Context ctx) {
        String operator = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        if (operator == null) {
            return "";
        }
        return operator;
    }

    /**
     * The Wi-Fi service is read through the application context. Any Throwable, or a missing
     * connection info or address, yields "".
     */
    static String getMacAddress(Context context) {
        String mac = null;
        try {
            WifiInfo connectionInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (connectionInfo != null) {
                mac = connectionInfo.getMacAddress();
            }
        } catch (Throwable th) {
        }
        return mac == null ? "" : mac;
    }
}
