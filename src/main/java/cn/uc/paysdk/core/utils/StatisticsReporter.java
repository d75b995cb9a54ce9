/*
 * Records an event name with a response's code and message as one info log line.
 */
package cn.uc.paysdk.core.utils;

import cn.uc.paysdk.core.rpc.RpcResponse;
import cn.uc.paysdk.lib.logger.Logs;

/**
 * Desc: 统计事件; no statistics server is named, so events are recorded through Logs
 */
public class StatisticsReporter {

    /**
     * rs must not be null; the output looks like "event: code=0&msg=ok".
     */
    public static void report(String event, RpcResponse rs) {
        Logs.trace("StatisticsReporter", event, "code=" + rs.getCode() + "&msg=" + rs.getMessage());
    }
}
