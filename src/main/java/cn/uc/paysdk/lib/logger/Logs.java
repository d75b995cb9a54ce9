/*
 * Thin wrappers over android.util.Log that prefix errors with their code and join trace actions to
 * their message.
 */
package cn.uc.paysdk.lib.logger;

import android.util.Log;

/**
 * Desc: SDK日志, 写入 android.util.Log
 */
public class Logs {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * @param code   错误码
     * @param upload 是否需要上报; no report server is named, so the error is only logged
     */
    public static void e(String tag, int code, String msg, boolean upload) {
        // For code -1 and message "x", this logs "[-1] x" at error level.
        Log.e(tag, "[" + code + "] " + msg);
    }

    /**
     * Logs at info level as "action: msg", for example "event: code=0&msg=ok" from
     * StatisticsReporter.
     */
    public static void trace(String tag, String action, String msg) {
        Log.i(tag, action + ": " + msg);
    }
}
