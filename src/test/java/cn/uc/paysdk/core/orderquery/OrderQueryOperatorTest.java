/*
 * Calls OrderQueryOperator.startQuery against a PayServerStub on a local port and records which
 * callback fired in succeeded or failed. The assertions follow each call directly, so they expect
 * the callbacks to have run before startQuery returns.
 */
package cn.uc.paysdk.core.orderquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import cn.uc.paysdk.config.SdkConfig;
import cn.uc.paysdk.core.history.HistoryOrderDao;
import cn.uc.paysdk.core.model.OrderQueryResult;
import cn.uc.paysdk.lib.database.DaoFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payserver.PayServerStub;

@RunWith(RobolectricTestRunner.class)
public class OrderQueryOperatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PayServerStub server = new PayServerStub();
    /**
     * JUnit creates a new instance for each test, so both fields start as null.
     */
    private OrderQueryResult succeeded;
    private OrderQueryResult failed;

    @Before
    public void setUp() throws Exception {
        DaoFactory.init(context);
        // Asserted later as the user_id param that the server received.
        SdkConfig.userId = "user1";
        SdkConfig.serverUrl = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void query(String tradeId) {
        // Every query passes "extra1", which the success result is expected to carry back as its
        // extra.
        OrderQueryOperator.startQuery(context, tradeId, "extra1", r -> succeeded = r, r -> failed = r);
    }

    /**
     * The result of moveToNext is not checked, so callers pass only trades they inserted.
     */
    private static String queryResult(String tradeId) {
        try (Cursor c = DaoFactory.getOrderDB().getDatabase(0).rawQuery(
                "select queryResult from t_HistoryOrder where tradeId = ?", new String[]{tradeId})) {
            c.moveToNext();
            return c.getString(0);
        }
    }

    @Test
    public void paidOrderReachesSuccessWithExtraAndIsMarkedAnswered() throws Exception {
        HistoryOrderDao.insertHistoryOrder("T1", "20261216100000", "");
        // "01" is expected to reach success and mark the row "queryresult". The five-argument form
        // sends user_id but neither client_status nor query_count.
        server.setOrderStatus("T1", "01");
        query("T1");

        assertNull(failed);
        assertEquals("01", succeeded.getOrderInfo().getOrderStatus());
        assertEquals("extra1", succeeded.getOrderInfo().getExtra());
        assertEquals("queryresult", queryResult("T1"));
        JSONObject sent = server.lastParams();
        assertEquals("user1", sent.getString("user_id"));
        assertFalse(sent.has("client_status"));
        assertFalse(sent.has("query_count"));
    }

    @Test
    public void cancelledStatusGoesToFailed() {
        // No row was inserted, so the query works without a history row, and status "03" goes to
        // the failure callback.
        server.setOrderStatus("T1", "03");
        query("T1");

        assertNull(succeeded);
        assertEquals("03", failed.getOrderInfo().getOrderStatus());
    }

    @Test
    public void queryCountSendsClientStatus() throws Exception {
        // The boolean is expected to become client_status "03" when true and "00" when false, with
        // the third argument sent as query_count. The server's default status of "00" reaches
        // success.
        OrderQueryOperator.startQuery(context, "T1", "2", true, "", r -> succeeded = r, r -> failed = r);
        assertEquals("03", server.lastParams().getString("client_status"));
        assertEquals("2", server.lastParams().getString("query_count"));

        OrderQueryOperator.startQuery(context, "T1", "3", false, "", r -> succeeded = r, r -> failed = r);
        assertEquals("00", server.lastParams().getString("client_status"));
        assertEquals("00", succeeded.getOrderInfo().getOrderStatus());
    }

    @Test
    public void failedAnswerOrUnreachableServerGoesToFailed() {
        // An empty trade id makes the server answer code 2 with no data, so the status is "" and
        // queryResult stays NULL.
        HistoryOrderDao.insertHistoryOrder("", "20261216100000", "");
        query("");
        assertNull(succeeded);
        assertEquals("", failed.getOrderInfo().getOrderStatus());
        assertNull(queryResult(""));

        // Resetting failed proves the next callback is a new one. With the server stopped,
        // RpcClient's network error also ends in failure with status "".
        failed = null;
        server.stop();
        query("T1");
        assertNull(succeeded);
        assertEquals("", failed.getOrderInfo().getOrderStatus());
    }
}
