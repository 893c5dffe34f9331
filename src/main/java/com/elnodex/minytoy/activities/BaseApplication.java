/*
 * Stores the running Application, the main thread's id and a main-thread Handler in static fields
 * during onCreate, so static helpers can reach them without a Context; each getter returns null or
 * 0 until onCreate has run.
 */
package com.elnodex.minytoy.activities;

import android.app.Application;
import android.os.Handler;
import android.os.Process;

/**
 * 全局Application：保存应用上下文、主线程ID和主线程Handler
 */
public class BaseApplication extends Application {

    private static BaseApplication mApplication;
    private static int mMainTid;
    private static Handler mMainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        mMainTid = Process.myTid();
        // Created on the main thread, so this no-argument Handler posts to the main looper.
        mMainHandler = new Handler();
    }

    public static BaseApplication getApplication() {
        return mApplication;
    }

    public static int getMainTid() {
        return mMainTid;
    }

    public static Handler getMainHandler() {
        return mMainHandler;
    }
}
