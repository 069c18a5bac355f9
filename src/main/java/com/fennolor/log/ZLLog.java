/*
 * Writes SDK log lines to Android Log under one fixed tag through a lazily created, process-wide
 * instance. Debug output is gated by a flag that callers switch with setPrintEnabled. The other
 * levels always write, and each puts the code and a space before the message.
 */
package com.fennolor.log;

import android.util.Log;

/**
 * SDK 日志：d 只在打开打印时输出，i/w/e 总是输出，代码 code 放在消息前面。
 */
public class ZLLog {
    private static final String TAG = "FennoLorSDK";
    /**
     * Volatile with double-checked locking, so an instance created inside the lock is seen fully
     * built by threads that read it outside the lock.
     */
    private static volatile ZLLog mInstance;
    private volatile boolean mPrintEnabled = false;

    public static ZLLog getInstance() {
        if (mInstance == null) {
            synchronized (ZLLog.class) {
                if (mInstance == null) {
                    mInstance = new ZLLog();
                }
            }
        }
        return mInstance;
    }

    public void setPrintEnabled(boolean printEnabled) {
        mPrintEnabled = printEnabled;
    }

    public void d(String msg) {
        if (mPrintEnabled) {
            Log.d(TAG, msg);
        }
    }

    public void d(String code, String msg) {
        // The two-argument form goes through d(msg), so it is also silent while printing is off.
        d(code + " " + msg);
    }

    public void i(String code, String msg) {
        Log.i(TAG, code + " " + msg);
    }

    public void w(String code, String msg) {
        Log.w(TAG, code + " " + msg);
    }

    public void e(String code, String msg) {
        Log.e(TAG, code + " " + msg);
    }

    public void e(String code, Exception e) {
        Log.e(TAG, code, e);
    }
}
