/*
 * Global settings that the caller must set before the first query, because RpcClient reads
 * serverUrl afresh on each request.
 */
package cn.uc.paysdk.config;

/**
 * Desc: SDK配置, 由调用方设置
 */
public class SdkConfig {
    public static String userId = "";
    /** 支付服务器地址, RpcClient 向其 POST 请求; no host is written here, the caller sets it */
    public static String serverUrl = "";
}
