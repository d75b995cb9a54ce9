/*
 * Turns one RpcResponse into a result holding an OrderInfo; the extra value is left null here for
 * the caller to fill.
 */
package cn.uc.paysdk.core.model;

import cn.uc.paysdk.core.rpc.RpcResponse;

/**
 * Desc: 订单查询结果
 */
public class OrderQueryResult {
    private OrderInfo orderInfo;

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    /**
     * A failed response has no data, so its order status is empty.
     */
    public static OrderQueryResult fromResponse(RpcResponse rs) {
        OrderQueryResult result = new OrderQueryResult();
        // getData is never null, and optString gives "" for a missing key. A network-error
        // response therefore yields status "" and not an exception.
        result.orderInfo = new OrderInfo(rs.getData().optString("order_status"));
        return result;
    }
}
