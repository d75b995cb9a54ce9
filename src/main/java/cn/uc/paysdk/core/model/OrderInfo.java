/*
 * Carries one order's status, which is fixed at construction, and an extra value that stays null
 * until setExtra is called.
 */
package cn.uc.paysdk.core.model;

/**
 * Desc: 订单信息
 */
public class OrderInfo {
    private String orderStatus;
    private String extra;

    /**
     * Package-private, so only the model package creates instances; OrderQueryResult.fromResponse
     * is one such place.
     */
    OrderInfo(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
