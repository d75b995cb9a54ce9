/*
 * Runs HistoryOrderDao against the real t_HistoryOrder table under Robolectric. Each test inserts
 * rows, moves them to history and checks both the DAO's listings and raw column values read
 * through column(), which bypasses the DAO.
 */
package cn.uc.paysdk.core.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import cn.uc.paysdk.lib.database.DaoFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HistoryOrderDaoTest {

    @Before
    public void setUp() {
        // Gives the DAO a helper before each test, since getOrderDB is null until init runs.
        DaoFactory.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Formats now minus the given hours in GMT+8 as yyyyMMddHHmmss. For example, 8 * 24 gives 192
     * hours, or 691,200,000 ms back, with the product computed as a long.
     */
    private static String gmt8HoursAgo(int hours) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }

    private static List<String> tradeIds(ArrayList<HistoryOrder> orders) {
        List<String> ids = new ArrayList<>();
        for (HistoryOrder order : orders) {
            ids.add(order.tradeId);
        }
        return ids;
    }

    /**
     * The column name is concatenated, which is why only fixed names are passed, while tradeId is
     * bound as an argument. Returning "no row" tells a deleted row apart from a NULL value, for
     * which getString gives null.
     */
    private static String column(String tradeId, String column) {
        try (Cursor c = DaoFactory.getOrderDB().getDatabase(0).rawQuery(
                "select " + column + " from t_HistoryOrder where tradeId = ?", new String[]{tradeId})) {
            return c.moveToNext() ? c.getString(0) : "no row";
        }
    }

    @Test
    public void insertedOrdersAreListedOnceMovedToHistory() {
        // insertHistoryOrder reports success as true, and a new row starts with isQuery 0.
        assertTrue(HistoryOrderDao.insertHistoryOrder("A", gmt8HoursAgo(0), "ext"));
        assertTrue(HistoryOrderDao.insertHistoryOrder("B", gmt8HoursAgo(0), "ext"));
        assertEquals("0", column("A", "isQuery"));
        // Rows are not listed until they are moved to history.
        assertEquals(List.of(), tradeIds(HistoryOrderDao.queryHistoryOrders()));

        // A trade id moves only that order, and "" moves all the rest; the listing keeps insertion
        // order.
        HistoryOrderDao.moveToHistory("A");
        assertEquals(List.of("A"), tradeIds(HistoryOrderDao.queryHistoryOrders()));

        HistoryOrderDao.moveToHistory("");
        assertEquals(List.of("A", "B"), tradeIds(HistoryOrderDao.queryHistoryOrders()));
    }

    @Test
    public void oldAnsweredOrdersAreDroppedAndMarked() {
        // Orders answered 8 days ago are expected to be dropped, while unanswered ones, ones
        // answered 6 days ago and an unparsable time such as "2020" all stay listed.
        HistoryOrderDao.insertHistoryOrder("oldAnswered", gmt8HoursAgo(8 * 24), "");
        HistoryOrderDao.insertHistoryOrder("oldOpen", gmt8HoursAgo(8 * 24), "");
        HistoryOrderDao.insertHistoryOrder("newAnswered", gmt8HoursAgo(6 * 24), "");
        HistoryOrderDao.insertHistoryOrder("badTime", "2020", "");
        HistoryOrderDao.moveToHistory("");
        HistoryOrderDao.updateQueryResult("oldAnswered", "queryresult");
        HistoryOrderDao.updateQueryResult("newAnswered", "queryresult");

        assertEquals(List.of("oldOpen", "newAnswered", "badTime"), tradeIds(HistoryOrderDao.queryHistoryOrders()));
        // The dropped order stays in the table, flagged with isThirtyMinsOrder 2.
        assertEquals("2", column("oldAnswered", "isThirtyMinsOrder"));

        // a later move of every order at 0 leaves the dropped one out
        HistoryOrderDao.moveToHistory("");
        assertEquals(List.of("oldOpen", "newAnswered", "badTime"), tradeIds(HistoryOrderDao.queryHistoryOrders()));
    }

    @Test
    public void queryResultIsStoredForThatOrderOnce() {
        // updateQueryResult is expected to write only the first value; a later call leaves it as
        // it is, an untouched row stays NULL, and "" is stored as "" and not as NULL.
        HistoryOrderDao.insertHistoryOrder("A", gmt8HoursAgo(0), "");
        HistoryOrderDao.insertHistoryOrder("B", gmt8HoursAgo(0), "");
        HistoryOrderDao.insertHistoryOrder("C", gmt8HoursAgo(0), "");
        HistoryOrderDao.updateQueryResult("C", "");
        HistoryOrderDao.updateQueryResult("A", "first");
        HistoryOrderDao.updateQueryResult("A", "second");
        assertEquals("first", column("A", "queryResult"));
        assertNull(column("B", "queryResult"));
        assertEquals("", column("C", "queryResult"));
    }

    @Test
    public void cpNotifiedOrdersAreListedUntilSyncedThenDeleted() {
        HistoryOrderDao.insertHistoryOrder("A", gmt8HoursAgo(0), "");
        HistoryOrderDao.insertHistoryOrder("B", gmt8HoursAgo(0), "");
        // Orders marked with updateCpNotify keep their cpResp text and appear only in
        // queryCpNotifiedOrders, not in queryHistoryOrders.
        HistoryOrderDao.updateCpNotify("A", "{\"ok\":true}");
        HistoryOrderDao.moveToHistory("");

        ArrayList<HistoryOrder> notified = HistoryOrderDao.queryCpNotifiedOrders();
        assertEquals(List.of("A"), tradeIds(notified));
        assertEquals("{\"ok\":true}", notified.get(0).cpResp);
        assertEquals(List.of("B"), tradeIds(HistoryOrderDao.queryHistoryOrders()));

        // Unlike moveToHistory, markServerSynced("") is expected to change nothing; only the named
        // trade leaves the notified list.
        HistoryOrderDao.markServerSynced("");
        assertEquals(List.of("A"), tradeIds(HistoryOrderDao.queryCpNotifiedOrders()));
        HistoryOrderDao.markServerSynced("A");
        assertEquals(List.of(), tradeIds(HistoryOrderDao.queryCpNotifiedOrders()));

        // Only synced rows are deleted, so A's row is gone while unsynced B remains.
        HistoryOrderDao.deleteSyncedOrders();
        assertEquals("no row", column("A", "tradeId"));
        assertEquals("B", column("B", "tradeId"));
    }

    @Test
    public void operatorSyncOrdersAreListedUntilSynced() {
        // An operator sync order is stored with isQuery -1 and is listed only by
        // queryOperatorSyncOrders, until markServerSynced removes it from that list.
        assertTrue(HistoryOrderDao.insertOperatorSyncOrder("op"));
        HistoryOrderDao.moveToHistory("");

        ArrayList<HistoryOrder> toSync = HistoryOrderDao.queryOperatorSyncOrders();
        assertEquals(List.of("op"), tradeIds(toSync));
        assertEquals(-1, toSync.get(0).isQuery);
        assertEquals(List.of(), tradeIds(HistoryOrderDao.queryHistoryOrders()));

        HistoryOrderDao.markServerSynced("op");
        assertEquals(List.of(), tradeIds(HistoryOrderDao.queryOperatorSyncOrders()));
    }
}
