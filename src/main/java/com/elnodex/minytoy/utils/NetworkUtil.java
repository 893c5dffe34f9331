/*
 * Answers connectivity questions from ConnectivityManager's active network and from WifiManager
 * state, and formats an int IPv4 address as dotted text. With no active network, each type check
 * returns false. isWifi, getWifiSSID and isWifiEnabled also lock on the Context object passed in.
 */
package com.elnodex.minytoy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NetworkUtil {
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // getActiveNetworkInfo returns null when no network is active, and that is reported as
        // unavailable.
        return info != null ? info.isAvailable() : false;
    }

    public static boolean isWifi(Context context) {
        synchronized (context) {
            NetworkInfo info = getNetworkInfo(context);
            return (info != null) ? (info.getType() == ConnectivityManager.TYPE_WIFI) : false;
        }
    }
    
    public static boolean isMobile(Context context){
		NetworkInfo info = getNetworkInfo(context);
		return (info != null) ? (info.getType() == ConnectivityManager.TYPE_MOBILE) : false;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();// 得到网络信息
    }

    
    /**
     * Returns WifiInfo.getSSID unchanged; test only prints the active network's extra info and
     * does not affect the result.
     */
    public static String getWifiSSID(Context context) {
        synchronized (context) {
        	  WifiManager wifiManager = (WifiManager) context
                      .getSystemService(Context.WIFI_SERVICE);
              WifiInfo wifiInfo = wifiManager.getConnectionInfo();
              test(context);
              return wifiInfo.getSSID();
		}
    }
    
    // 打印当前网络的附加信息(wifi名)
    private static void test(Context context){
		 // The print runs only above Android O (API 26), that is, from API 27 on.
		 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
			 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			 assert cm != null;
			 NetworkInfo info = cm.getActiveNetworkInfo();
			 
			if (info !=null && info.isConnected()){
				String ssid = info.getExtraInfo();
				System.out.println("wifi名字== "+ssid);
			}
      }
    }
    
    public static String intToIp(int i) {

        return (i >> 24 & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
                + (i & 0xFF);
    }
    
    private static WifiManager getWifiManager(Context context){
    	return (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }
    
    public static boolean isWifiEnabled(Context context){
    	synchronized (context) {
    		WifiManager wm = getWifiManager(context);
    		// ENABLING also counts, so this can return true a moment before Wi-Fi is usable.
    		return (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) || (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING);
		}
    }
}
