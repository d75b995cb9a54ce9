/*
 * Mutable holder for one t_HistoryOrder row, with orderTime written as yyyyMMddHHmmss text.
 */
package cn.uc.paysdk.core.history;

/**
 * Desc: t_HistoryOrder 表中的一条历史订单
 */
public class HistoryOrder {
    public int historyOrderId;
    public String tradeId;
    public String orderTime;
    public String extInfo;
    public String queryResult;
    public String cpResp;
    public int isQuery;
}
