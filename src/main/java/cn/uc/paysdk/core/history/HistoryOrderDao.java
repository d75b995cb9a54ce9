/*
 * Static helpers read and update the t_HistoryOrder table in the database returned by
 * DaoFactory.getOrderDB().getDatabase(0), and the isQuery, isThirtyMinsOrder, isCPNotify and
 * isServerSync flags move each row through its stages. A payment row starts with
 * insertHistoryOrder (isQuery 0) and is flagged history by moveToHistory. queryHistoryOrders then
 * returns it for querying, and updateQueryResult records the first answer. updateCpNotify sets
 * isQuery 1, queryCpNotifiedOrders lists those rows, markServerSynced sets isServerSync 1, and
 * deleteSyncedOrders removes them. Operator rows use isQuery -1 as a separate lane. The update and
 * insert methods catch and log failures with code 6020, while the query and delete methods let
 * exceptions propagate.
 */
package cn.uc.paysdk.core.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.uc.paysdk.lib.database.DaoFactory;
import cn.uc.paysdk.lib.logger.Logs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Desc: SDK支付流程中保存的历史订单信息的数据库操作类
 */
public class HistoryOrderDao {

    private static String LOG_TAG="HistoryOrderDao";

    /**
     * 7*24 = 168 hours; isOlderThanHours turns this into 168*3600 = 604800 seconds before
     * comparing ages.
     */
    private static final int HISTORY_HOURS_LIMIT = 7*24;//超过该时间(7天)且已有查询结果的订单号不再返回

    /**
     * 获取待查询的历史订单列表.
     * <p>超过7天且已有查询结果的订单不再返回, 并被标记为废弃(isThirtyMinsOrder = 2).</p>
     */
    public static ArrayList<HistoryOrder> queryHistoryOrders() {
        ArrayList<HistoryOrder> retList = new ArrayList<HistoryOrder>();
        // Only rows flagged history (isThirtyMinsOrder = 1, set by moveToHistory) that have not
        // yet reached the CP-notified stage (isQuery = 0) are read; ext_info is selected but never
        // copied into the result.
        SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
        //获取待查询的历史订单
        Cursor cursor = sqLiteDatabase.rawQuery("select historyOrderId,tradeId,ext_info,order_time,queryResult from t_HistoryOrder where isThirtyMinsOrder = 1 " +
                "and isQuery = 0", null);
        Logs.d(LOG_TAG, "开始查询历史订单");
        // Collects ids as "id," per expired row, e.g. ids 3 and 7 give "3,7,", which is trimmed to
        // "3,7" after the loop.
        String expiredIds = "";//需要标记为废弃的订单ID列表
        while (cursor.moveToNext()) {
            HistoryOrder historyOrder = new HistoryOrder();
            historyOrder.historyOrderId = cursor.getInt(cursor.getColumnIndex("historyOrderId"));
            historyOrder.tradeId = cursor.getString(cursor.getColumnIndex("tradeId"));
            historyOrder.orderTime = cursor.getString(cursor.getColumnIndex("order_time"));
            // extInfo is always set to "", whatever the column holds; if reading queryResult
            // throws, the empty catch leaves it null, so the row counts as having no result.
            try {
                historyOrder.extInfo = "";
                historyOrder.queryResult = cursor.getString(cursor.getColumnIndex("queryResult"));
            } catch (Exception e) {
            }
            //超过7天且已有查询结果的订单不再返回, 记录其ID以便标记为废弃
            if (isOlderThanHours(historyOrder.orderTime, HISTORY_HOURS_LIMIT)) {
                // An old row is dropped only when it already has a non-empty query result; old
                // rows still waiting for a result are kept. An orderTime that is missing, too
                // short or unparseable makes isOlderThanHours false, so such rows are always
                // returned.
                if (!TextUtils.isEmpty(historyOrder.queryResult)) {
                    expiredIds += historyOrder.historyOrderId + ",";
                    continue;
                }
            }
            retList.add(historyOrder);
            Logs.d(LOG_TAG, "查询到一条 tradeId:" + historyOrder.tradeId);
        }
        // The cursor is closed before the update statement runs on the same database.
        cursor.close();
        Logs.d(LOG_TAG, "完成查询历史订单");
        try {
            if (!TextUtils.isEmpty(expiredIds)) {
                if(expiredIds.endsWith(",")){
                    expiredIds = expiredIds.substring(0, (expiredIds.length()-1));//去掉最后一个逗号
                }
                StringBuffer expiredBuffer = new StringBuffer();
                expiredBuffer.append("update t_HistoryOrder set ");
                expiredBuffer.append("isThirtyMinsOrder").append(" = ").append("2");
                // The ids come from getInt, so they are joined straight into the IN list, e.g.
                // "update t_HistoryOrder set isThirtyMinsOrder = 2 where historyOrderId in
                // (3,7);". Value 2 no longer matches the isThirtyMinsOrder = 1 filter, so these
                // rows drop out of later calls.
                expiredBuffer.append(" where ").append("historyOrderId").append(" in (" + expiredIds + ");");
                sqLiteDatabase.execSQL(expiredBuffer.toString());
                Logs.d(LOG_TAG, "设置订单废弃标识 ids:" + expiredIds);
            }
        } catch (Exception e) {
            // A failed update is only logged; the list built above is still returned.
            Logs.e(LOG_TAG, 6020, "queryHistoryOrder:expiredIds:" + expiredIds + " Msg:" + e.getMessage(), true);
        }
        return retList;
    }

    /**
     * 将订单标记为历史订单(isThirtyMinsOrder = 1).
     * <p>tradId为空时, 标记所有 isThirtyMinsOrder = 0 的订单</p>
     * @param tradId 交易流水号
     */
    public static void moveToHistory(String tradId) {
        // With a tradeId, every row with that tradeId is set to 1 whatever its current flag.
        // Without one, only rows still at 0 are promoted, so rows already marked 2 stay expired.
        try {
            StringBuffer buffer = new StringBuffer();
            SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
            // The empty array is passed when the SQL has no placeholder.
            Object[] bindArgs = new Object[0];
            buffer.append("update ").append("t_HistoryOrder set ").append("isThirtyMinsOrder").append(" = ").append("1");
            if(!TextUtils.isEmpty(tradId)){
                buffer.append(" where tradeId = ").append("?");
                bindArgs = new Object[]{tradId};
            }else{
                buffer.append(" where " + "isThirtyMinsOrder").append(" = ").append("0");
            }
            sqLiteDatabase.execSQL(buffer.toString(), bindArgs);
            Logs.d(LOG_TAG,"转换为历史订单成功 tradeId:" + tradId);
        } catch (Exception e) {
            Logs.e(LOG_TAG, 6020, "updateToHistoryOrder:tradeId:" + tradId + " Msg:" + e.getMessage(), true);
        }
    }

    /**
     *如果客户端收到api的查询响应时，需要更新数据库
     * @param tradeId 交易流水号
     * @param queryResult 订单号查询状态值
     */
    public static void updateQueryResult(String tradeId, String queryResult) {
        // The update changes a row only while its queryResult is NULL or empty, so the first
        // stored result wins and later calls for the same tradeId do nothing; isQuery is also set
        // back to 0.
        try {
            StringBuffer updateBuffer = new StringBuffer();
            updateBuffer.append("update t_HistoryOrder set ").append("queryResult").append(" = ").append("?");
            updateBuffer.append(",").append("isQuery").append(" = ").append("0");
            updateBuffer.append(" where ").append("tradeId").append(" = ").append("?");
            updateBuffer.append(" AND (").append("queryResult").append(" IS NULL OR ").append("queryResult").append(" = \"\")");
            SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
            // String.valueOf turns a null queryResult into the text "null", which
            // queryHistoryOrders then treats as a non-empty result.
            sqLiteDatabase.execSQL(updateBuffer.toString(), new Object[]{String.valueOf(queryResult), String.valueOf(tradeId)});
        } catch (Exception e) {
            Logs.e(LOG_TAG, 6020, "updateOrderQueryResp:tradeId:" + tradeId + " Msg:" + e.getMessage(), true);
        }
    }

    /**
     * Returns true if the given GMT+8 time (yyyyMMddHHmmss) is older than the given number of hours
     */
    private static boolean isOlderThanHours(String gmt8Format, int hours) {
        // Starts false, so a null argument (the NullPointerException is swallowed), a string
        // shorter than 14 characters or a parse error all count as not old.
        boolean ret =false;
        try{
            if(gmt8Format.length() >= "yyyyMMddHHmmss".length()){
                // Only the first 14 characters are parsed, and the appended "GMT+08:00" offset fixes
                // the zone, so the result does not depend on the device time zone.
                String gmt8Date = gmt8Format.substring(0, "yyyyMMddHHmmss".length()) + " GMT+08:00";//改为GMT8
                Calendar c1 = Calendar.getInstance();
                c1.setTime(new Date());
                Calendar c2 = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z");
                sdf.setTimeZone(TimeZone.getDefault());
                c2.setTime(sdf.parse(gmt8Date));
                long nowTime = c1.getTimeInMillis();
                long originTime = c2.getTimeInMillis();
                // Hours become seconds: 168 gives 60*60*168 = 604800.
                long maxAge =60*60*hours;
                // Compares whole seconds after truncating milliseconds, and the test is strictly
                // greater. An order 169 hours old gives 608400 > 604800, so true; one exactly 168
                // hours old gives 604800, which is not greater, so false.
                ret =((nowTime - originTime)/1000L > maxAge);
            }
        }catch (Exception e){
        }
        return ret;
    }
    /**
     * SDK支付流程中订单号写入数据库.
     * @param tradId 交易流水号
     * @param orderTime 订单创建时间
     * @param extInfo 订单的其它参数项(当前不写入数据库)
     */
    public static boolean insertHistoryOrder(String tradId, String orderTime, String extInfo) {
        boolean ret = false;
        try {
            StringBuffer buffer = new StringBuffer();
            // ret is set true before any work, and any exception in the block flips it back to
            // false.
            ret = true;
            SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
            buffer.append("insert into t_HistoryOrder ").append("(").append("tradeId");
            buffer.append(",").append("isQuery");
            buffer.append(",").append("order_time");
            // isQuery is written as 0 and ext_info as '', so the extInfo argument is never stored;
            // isThirtyMinsOrder is not written here, which is why moveToHistory must run before
            // queryHistoryOrders can return the row.
            buffer.append(",").append("ext_info").append(") values (");
            buffer.append("?");
            buffer.append(",").append("0");
            buffer.append(",").append("?");
            buffer.append(",").append("''");
            buffer.append(");");
            // String.valueOf stores the text "null" when tradId or orderTime is null.
            sqLiteDatabase.execSQL(buffer.toString(), new Object[]{String.valueOf(tradId), String.valueOf(orderTime)});
        } catch (Exception e) {
            ret = false;
            Logs.e(LOG_TAG, 6020, "insertHistoryOrder:tradeId:" + tradId + ";Msg:" + e.getMessage(), true);
        }
        return ret;
    }

    /***
     * 获取已经通知过CP, 但通知结果尚未同步给服务器的订单列表.
     */
    public static ArrayList<HistoryOrder> queryCpNotifiedOrders() {
        Logs.d(LOG_TAG,"开始查询已经完成通知CP但还未将通知结果通知给服务器的订单");
        // isQuery = 1 and isCPNotify = 1 are both set together by updateCpNotify; isServerSync = 0
        // excludes rows already passed to markServerSynced.
        String where = "isQuery" + " = 1" + " and " + "isCPNotify" + " = 1" + " and " + "isServerSync" + " = 0";
        ArrayList<HistoryOrder> historyOrders =new ArrayList<HistoryOrder>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("select ").append("historyOrderId").append(",").append("tradeId").append(",").append("CPResp");
        buffer.append(" from t_HistoryOrder where ").append(where);
        SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
        Cursor cursor = sqLiteDatabase.rawQuery(buffer.toString(), null);
        while (cursor.moveToNext()) {
            HistoryOrder historyOrder = new HistoryOrder();
            historyOrder.historyOrderId = cursor.getInt(cursor.getColumnIndex("historyOrderId"));
            historyOrder.tradeId = cursor.getString(cursor.getColumnIndex("tradeId"));
            historyOrder.cpResp = cursor.getString(cursor.getColumnIndex("CPResp"));
            historyOrders.add(historyOrder);
            Logs.d(LOG_TAG,"查询到一条 tradeId:" + historyOrder.tradeId);
        }
        cursor.close();
        Logs.d(LOG_TAG,"完成查询已经完成通知CP但还未将通知结果通知给服务器的订单");
        return historyOrders;
    }

    /**
     *客户端通知通知结果通知给服务器成功，需要更新数据库
     * @param tradId 交易流水号
     */
    public static void markServerSynced(String tradId){
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append("update ").append("t_HistoryOrder set ");
            buffer.append("isServerSync").append(" = ").append("1").append(" ");
            // An empty or null tradId builds the SQL but executes nothing and logs nothing.
            if(!TextUtils.isEmpty(tradId)){
                buffer.append(" where tradeId = ").append("?");
                SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
                sqLiteDatabase.execSQL(buffer.toString(), new Object[]{tradId});
                Logs.d(LOG_TAG,"更新同步CP通知成功到数据库(set isServerSync = 1) tradeId:" + tradId);
            }
        } catch (Exception e) {
            Logs.e(LOG_TAG, 6020, "updateServerSyncFlag:tradeId:" + tradId + " Msg:" + e.getMessage(), true);
        }
    }

    /**
     *当客户端通知CP后，需要更新数据库
     * @param tradId 交易流水号
     * @param cpResp 通知CP的结果(JsonObject)
     */
    public static void updateCpNotify(String tradId, String cpResp){
        try {
            StringBuffer buffer = new StringBuffer();
            // Setting isQuery to 1 moves the row out of queryHistoryOrders (which needs 0) and
            // into queryCpNotifiedOrders.
            buffer.append("update ").append("t_HistoryOrder set ").append("isCPNotify").append(" = ").append("1");
            buffer.append(", ").append("isQuery").append(" = ").append("1");
            buffer.append(" ,").append("CPResp").append(" = ").append("?");
            // An empty or null tradId makes the call a silent no-op.
            if(!TextUtils.isEmpty(tradId)){
                buffer.append(" where tradeId = ").append("?");
                SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
                // A null cpResp is stored as the text "null" through String.valueOf.
                sqLiteDatabase.execSQL(buffer.toString(), new Object[]{String.valueOf(cpResp), tradId});
                Logs.d(LOG_TAG,"更新CP通知状态到数据库成功(set isQuery=1, isCPNotify=1) tradeId:" + tradId);
            }
        } catch (Exception e) {
            Logs.e(LOG_TAG, 6020, "updateCPNotifyOrder: tradeId:" + tradId + " Msg:" + e.getMessage(), true);
        }
    }

    /**
     * delete cp notified orders which has been notified by client to business server, 删除那些已同步状态的CP通知订单对象.
     */
    public static void deleteSyncedOrders(){
        SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
        // Removes every synced row, operator rows with isQuery -1 included, once markServerSynced
        // has flagged them.
        sqLiteDatabase.execSQL("delete from t_HistoryOrder where " + "isServerSync" + " = 1" + ";");
        Logs.d(LOG_TAG,"从数据库删除已同步CP通知状态(isServerSync = 1)订单!");
    }

    /**
     * 在处理完运营商SDK支付后，通过该接口写入数据库
     * @param tradId 交易流水号
     */
    public static boolean insertOperatorSyncOrder(String tradId) {
        boolean ret = false;
        try {
            ret = true;
            StringBuffer buffer = new StringBuffer();
            SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
            buffer.append("insert into t_HistoryOrder ").append("(").append("tradeId");
            buffer.append(",").append("isQuery").append(") values (");
            buffer.append("?").append(",");
            // isQuery -1 keeps operator rows out of queryHistoryOrders (isQuery 0) and
            // queryCpNotifiedOrders (isQuery 1); only queryOperatorSyncOrders reads them.
            buffer.append("-1");
            buffer.append(");");
            sqLiteDatabase.execSQL(buffer.toString(), new Object[]{String.valueOf(tradId)});
        } catch (Exception e) {
            ret = false;
            Logs.e(LOG_TAG, 6020, "insertOperatorSdkSyncOrder:tradeId:" + tradId + ";Msg:" + e.getMessage(), true);
        }
        return ret;
    }

    /**
     * 获取在调用运营商sdk支付接口后，需要通知服务器的支付订单结果(内部使用)
     */
    public static ArrayList<HistoryOrder> queryOperatorSyncOrders() {
        Logs.d(LOG_TAG, "开始查询同步运营商sdk支付的订单");
        // Returns operator rows until markServerSynced sets their isServerSync to 1.
        String where = "isQuery" + " = -1" + " and " + "isServerSync" + " = 0";
        ArrayList<HistoryOrder> historyOrders =new ArrayList<HistoryOrder>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("select ").append("tradeId");
        buffer.append(" from t_HistoryOrder where ").append(where);
        SQLiteDatabase sqLiteDatabase = DaoFactory.getOrderDB().getDatabase(0);
        Cursor cursor = sqLiteDatabase.rawQuery(buffer.toString(), null);
        while (cursor.moveToNext()) {
            HistoryOrder historyOrder = new HistoryOrder();
            historyOrder.tradeId = cursor.getString(cursor.getColumnIndex("tradeId"));
            // Only tradeId is read from the row; isQuery is restored from the where clause, and
            // the other fields keep their defaults.
            historyOrder.isQuery = -1;
            historyOrders.add(historyOrder);
            Logs.d(LOG_TAG, "查询到一条 tradeId:" + historyOrder.tradeId);
        }
        cursor.close();
        Logs.d(LOG_TAG, "结束查询同步运营商sdk支付的订单");
        return historyOrders;
    }

}
