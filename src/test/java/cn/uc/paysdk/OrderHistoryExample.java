/*
 * Sets up DaoFactory, SdkConfig and PayServerStub as the tests do, then lists the history orders
 * before and after querying each one, so the second listing shows what the queries wrote to
 * queryResult.
 */
package cn.uc.paysdk;

import android.content.Context;

import cn.uc.paysdk.config.SdkConfig;
import cn.uc.paysdk.core.history.HistoryOrder;
import cn.uc.paysdk.core.history.HistoryOrderDao;
import cn.uc.paysdk.core.orderquery.OrderQueryOperator;
import cn.uc.paysdk.lib.database.DaoFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payserver.PayServerStub;

/**
 * The library's example, no test: records two orders, moves them to history, and queries each
 * against the stand-in pay server. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PayServerStub server = new PayServerStub();

        // Both settings must be in place before any DAO call or query: the DAO works through
        // DaoFactory.getOrderDB, and RpcClient reads serverUrl.
        DaoFactory.init(context);
        SdkConfig.userId = "user1";
        SdkConfig.serverUrl = server.start();

        HistoryOrderDao.insertHistoryOrder("T1001", "20261216103000", "");
        HistoryOrderDao.insertHistoryOrder("T1002", "20261216104500", "");
        // Inserted orders are listed only after being moved, and "" moves every order still
        // waiting.
        HistoryOrderDao.moveToHistory("");
        for (HistoryOrder order : HistoryOrderDao.queryHistoryOrders()) {
            System.out.println("history order " + order.tradeId + " queryResult=" + order.queryResult);
            // No status was set on the server for these trades, so it answers "00" for both.
            OrderQueryOperator.startQuery(context, order.tradeId, "extra-" + order.tradeId,
                    r -> System.out.println("success: status=" + r.getOrderInfo().getOrderStatus() + " extra=" + r.getOrderInfo().getExtra()),
                    r -> System.out.println("failed: status=" + r.getOrderInfo().getOrderStatus() + " extra=" + r.getOrderInfo().getExtra()));
        }
        for (HistoryOrder order : HistoryOrderDao.queryHistoryOrders()) {
            System.out.println("history order " + order.tradeId + " queryResult=" + order.queryResult);
        }
        // Frees the port that start bound.
        server.stop();
    }
}
