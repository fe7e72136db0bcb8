/*
 * Maps location ids given to setLocation onto the couponUrl key and records the latest in COUPON;
 * the one instance is built when getInstance() first loads Holder.
 */
package com.zalvovan.uiview;

/**
 * The coupon page.
 */
public class Coupon extends WebPageView {
    public static int COUPON;

    private Coupon() {
        super("couponUrl");
    }

    @Override
    public void setLocation(int id, int extra) {
        COUPON = id;
        super.setLocation(id, extra);
    }

    public static Coupon getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final Coupon instance = new Coupon();
    }
}
