/*
 * An immutable reply whose package-private constructor lets only the rpc package, namely
 * RpcClient, create instances.
 */
package cn.uc.paysdk.core.rpc;

import org.json.JSONObject;

/**
 * Desc: 支付服务器的应答: code 为 0 表示成功
 */
public class RpcResponse {
    public static final int CODE_SUCCESS = 0;
    /** 请求未能送达或应答无法解析 */
    public static final int CODE_NETWORK_ERROR = -1;

    private final int code;
    private final String message;
    private final JSONObject data;

    RpcResponse(int code, String message, JSONObject data) {
        this.code = code;
        this.message = message;
        // Replacing null with an empty object means getData never returns null, which
        // OrderQueryResult.fromResponse relies on.
        this.data = data == null ? new JSONObject() : data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Only 0 counts as success; -1 and any other server code, such as 2 for a missing trade_id,
     * are failures.
     */
    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
