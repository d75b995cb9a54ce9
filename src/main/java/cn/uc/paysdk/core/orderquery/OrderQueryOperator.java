/*
 * Sends an order-status query for a trade over RpcClient.execute, signed with RSA, and waits for
 * its response on the calling thread. The response is then traced, reported to statistics and
 * turned into an OrderQueryResult. On a successful RPC, the history row for the trade is marked as
 * having a query result. Exactly one of the two callbacks then runs on the same thread: the
 * success callback runs for statuses 01, 99 or 00, and the failure callback runs in every other
 * case.
 */
package cn.uc.paysdk.core.orderquery;

import android.content.Context;
import android.text.TextUtils;

import cn.uc.paysdk.config.SdkConfig;
import cn.uc.paysdk.core.rpc.RpcClient;
import cn.uc.paysdk.core.rpc.RpcResponse;
import cn.uc.paysdk.core.model.OrderQueryResult;
import cn.uc.paysdk.core.callback.OrderQueryCallback;
import cn.uc.paysdk.core.history.HistoryOrderDao;
import cn.uc.paysdk.core.utils.StatisticsReporter;
import cn.uc.paysdk.lib.logger.Logs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单查询操作类
 */
public class OrderQueryOperator {

    /*
     * 订单状态值
     */
    private static final String CLIENT_STATUS_NORMAL = "00";
    private static final String STATUS_PAID = "01";
    private static final String CLIENT_STATUS_CANCEL = "03";
    private static final String STATUS_FAILED = "99";
    private static final String ORDER_QUERY_ACTION = "cn.uc.paysdk.order.query";
    public static void startQuery(final Context context, final String tradeId, final String extra, final OrderQueryCallback onSuccessCallback, final OrderQueryCallback onFailedCallback) {
        // An empty queryCount leaves client_status and query_count out of the request, so only
        // trade_id and user_id are sent.
        startQuery(context, tradeId,"",false, extra,onSuccessCallback, onFailedCallback);
    }

    public static void startQuery(final Context context, final String tradeId, final String queryCount, final boolean isCancel, final String extra, final OrderQueryCallback onSuccessCallback, final OrderQueryCallback onFailedCallback) {
        RpcResponse rs = RpcClient.execute(context, new RpcClient.RpcRequest() {
            @Override
            public String getServiceName() {
                return ORDER_QUERY_ACTION;
            }

            @Override
            public void buildParams(JSONObject object) throws JSONException {
                object.put("trade_id", tradeId);
                object.put("user_id", SdkConfig.userId);
                if (! TextUtils.isEmpty(queryCount)) {
                    // isCancel picks 03 instead of 00.
                    object.put("client_status", isCancel ? CLIENT_STATUS_CANCEL : CLIENT_STATUS_NORMAL);
                    object.put("query_count", queryCount);
                }
            }

            @Override
            public String getSignType() {
                // use rsa sign
                return "RSA";
            }
        });
        Logs.trace("OrderQueryOperator", "StartQuery", "query rs: tradeId=" + tradeId + "&queryCount=" + queryCount + "&isCancel=" + isCancel
                + "&code=" + rs.getCode() + "&msg= " + rs.getMessage());
        StatisticsReporter.report("query.order.proc", rs);

        OrderQueryResult queryResult = OrderQueryResult.fromResponse(rs);

        if (rs.isSuccess()) {
            // update query status
            HistoryOrderDao.updateQueryResult(tradeId, "queryresult");
        }
        // Status 03, any other status, or a failed RPC all go to the failure callback with the
        // same result object; extra is attached only on the success path.
        if (rs.isSuccess() && (STATUS_PAID.equalsIgnoreCase(queryResult.getOrderInfo().getOrderStatus())
                || STATUS_FAILED.equalsIgnoreCase(queryResult.getOrderInfo().getOrderStatus())
                || CLIENT_STATUS_NORMAL.equalsIgnoreCase(queryResult.getOrderInfo().getOrderStatus()))) {
            queryResult.getOrderInfo().setExtra(extra);
            onSuccessCallback.onResult(queryResult);
        } else {
            onFailedCallback.onResult(queryResult);
        }
    }
}
