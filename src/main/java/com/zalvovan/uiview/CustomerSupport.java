/*
 * Maps a location id onto csHomeUrl or csGuideUrl by its extra and keeps the latest id for each
 * page in HOME or GUIDE; the one instance is built on the first getInstance().
 */
package com.zalvovan.uiview;

/**
 * The customer support pages: home (extra 0) and guide (extra 1).
 */
public class CustomerSupport extends WebPageView {
    public static int HOME;
    public static int GUIDE;

    private CustomerSupport() {
        super("csHomeUrl", "csGuideUrl");
    }

    @Override
    public void setLocation(int id, int extra) {
        // An extra other than 0 or 1 is stored in GUIDE here, then throws in the base setLocation,
        // which indexes a two-key array.
        if (extra == 0) {
            HOME = id;
        } else {
            GUIDE = id;
        }
        super.setLocation(id, extra);
    }

    public static CustomerSupport getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final CustomerSupport instance = new CustomerSupport();
    }
}
