/*
 * Holds process-wide app metadata in static fields: version code and name, user id, and the
 * current network type in `channel`. It also forwards logging calls, named by string, to WBLogger
 * through reflection. init reads package info, records the network type, and registers a receiver
 * that refreshes `channel` on each connectivity broadcast, so `channel` is only filled once init
 * has run. invokeMethod resolves WBLogger methods by name and caches each resolved Method in a
 * concurrent map, so repeat calls skip the reflective lookup.
 */
package com.zalvotec.sdk.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import androidx.annotation.Keep;

import util.AppUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通过反射调用WBLogger的一些方法
 */
public class WBLogWarehouse {
    public static int appVersionCode;
    public static String appVersionName;
    /**
     * Set through WBLogger.updateUid; may be null.
     */
    public static String userId;
    /**
     * Holds the network type string from AppUtils.getNetworkType, not a distribution channel;
     * ConnectivityReceiver rewrites it.
     */
    public static String channel;

    /**
     * Each call registers another ConnectivityReceiver on the given context, so this is meant to
     * run once per process.
     */
    public static void init(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // On failure the version fields keep their defaults, 0 and null.
                e.printStackTrace();
            }

            if (packageInfo != null) {
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
            }
        }

        channel = AppUtils.getNetworkType(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new ConnectivityReceiver(), intentFilter);
    }

    /**
     * The order in this array fixes each Policy constant's index for callers that pick by
     * position.
     */
    @Keep
    public static Object[] getPolicyArray() {
        return new Object[]{
                Policy.POLICY_FULL,
                Policy.POLICY_HIGH,
                Policy.POLICY_MIDDLE,
                Policy.POLICY_LOW,
                Policy.POLICY_NONE,
                Policy.POLICY_FULL_AND_IGNORE_REPORT_CONFIG
        };
    }

    /**
     * Keyed by method name alone, because each name maps to exactly one parameter list in the
     * switch below.
     */
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>();

    @Keep
    public static void invokeMethod(String methodName, Object... params) {
        try {
            Method method = methodCache.get(methodName);
            // First call for a name: resolve, invoke, then cache. If the invoke throws, the put is
            // skipped, so the next call resolves again.
            if (method == null) {
                switch (methodName) {
                    case "tag":
                    case "json":
                    case "xml":
                        method = WBLogger.class.getDeclaredMethod(methodName, String.class);
                        // params must hold at least one element; a shorter array throws
                        // ArrayIndexOutOfBoundsException, which the catch below does not cover.
                        method.invoke(null, params[0]);
                        break;
                    case "v":
                    case "d":
                    case "i":
                    case "w":
                    case "e":
                        method = WBLogger.class.getDeclaredMethod(methodName, String.class, Object[].class);
                        // A null varargs array is passed, so only params[0] reaches WBLogger and
                        // no format arguments are forwarded.
                        method.invoke(null, params[0], null);
                        break;
                    case "logCustom":
                        // Expects params in the order logType (boxed int, unboxed by invoke),
                        // moduleName, subType, content, Policy, matching WBLogger's deprecated
                        // five-argument logCustom.
                        method = WBLogger.class.getDeclaredMethod(methodName, int.class, String.class, String.class, String.class, Policy.class);
                        method.invoke(null, params[0], params[1], params[2], params[3], params[4]);
                        break;
                    default:
                        // Unknown names return silently and are never cached.
                        return;
                }
                methodCache.put(methodName, method);
            } else {
                // Cached path; its dispatch must list the same names and argument shapes as the
                // switch above.
                switch (methodName) {
                    case "tag":
                    case "json":
                    case "xml":
                        method.invoke(null, params[0]);
                        break;
                    case "v":
                    case "d":
                    case "i":
                    case "w":
                    case "e":
                        method.invoke(null, params[0], null);
                        break;
                    case "logCustom":
                        method.invoke(null, params[0], params[1], params[2], params[3], params[4]);
                        break;
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Failures are only printed; the log call is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Receives the CONNECTIVITY_ACTION broadcasts registered in init.
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            channel = AppUtils.getNetworkType(context);
        }
    }
}
