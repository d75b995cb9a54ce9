/*
 * A process-wide holder of one OrderDB. init must run before getOrderDB, which otherwise returns
 * null. Calling init again replaces the helper, as each test's setUp does.
 */
package cn.uc.paysdk.lib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Desc: SDK数据库的入口, 调用方先以 init(Context) 传入 Context
 */
public class DaoFactory {

    private static OrderDB orderDB;

    public static void init(Context context) {
        // Keeping the application context stops the helper from holding an Activity alive.
        orderDB = new OrderDB(context.getApplicationContext());
    }

    public static OrderDB getOrderDB() {
        return orderDB;
    }

    /**
     * 订单数据库, 首次打开时创建 t_HistoryOrder
     */
    public static class OrderDB extends SQLiteOpenHelper {

        private static final String DB_NAME = "paysdk_order.db";

        OrderDB(Context context) {
            // Version 1 with the default cursor factory. onCreate runs only when the database file
            // does not exist yet.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // isQuery has no default, so it is NULL unless the insert sets it, while the three
            // flags start at 0. Column names mix snake case (order_time, ext_info) with the camel
            // case used by the HistoryOrder fields.
            db.execSQL("create table t_HistoryOrder (historyOrderId integer primary key autoincrement, "
                    + "tradeId text, order_time text, ext_info text, queryResult text, CPResp text, "
                    + "isThirtyMinsOrder integer default 0, isQuery integer, "
                    + "isCPNotify integer default 0, isServerSync integer default 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * @param mode the DAO passes 0 and both reads and writes, so the writable database is given
         */
        public SQLiteDatabase getDatabase(int mode) {
            // The first call opens the file or creates it, running onCreate; later calls return
            // the cached handle. It can throw SQLiteException if the file cannot be opened.
            return getWritableDatabase();
        }
    }
}
