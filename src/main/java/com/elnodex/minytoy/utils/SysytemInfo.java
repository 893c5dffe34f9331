/*
 * Derives a per-device identifier by hashing the device's ANDROID_ID together with the build
 * fingerprint and model.
 */
package com.elnodex.minytoy.utils;

import android.os.Build;
import android.provider.Settings;

import com.elnodex.minytoy.activities.BaseApplication;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 手机信息
 */
public class SysytemInfo {

    /**
     * 本机标识(ANDROID_ID与设备指纹)的MD5，32位十六进制
     */
    public static String getSelfDeviceMD5() {
        String androidId = Settings.Secure.getString(
                BaseApplication.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The parts are joined with no separator; a null ANDROID_ID becomes the text null.
        String identity = androidId + Build.FINGERPRINT + Build.MODEL;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(identity.getBytes("UTF-8"));
            // Signum 1 keeps the 16-byte digest positive, and %032x pads it with leading zeros, so
            // the result is always 32 hex digits; any exception yields an empty string.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }
}
