/*
 * The single method lets callers pass lambdas, as the tests do, with one callback for success and
 * one for failure.
 */
package cn.uc.paysdk.core.callback;

import cn.uc.paysdk.core.model.OrderQueryResult;

/**
 * Desc: 订单查询结果回调, 由调用方实现
 */
public interface OrderQueryCallback {
    void onResult(OrderQueryResult result);
}
