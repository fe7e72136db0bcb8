/*
 * Maps a location id onto termsOfServiceUrl or locationInfoUrl by its extra, and keeps the latest
 * id of each in TERMS_OF_SERVICE or LOCATION_INFO; the one instance is built on the first
 * getInstance().
 */
package com.zalvovan.uiview;

/**
 * The terms of service (extra 0) and location information (extra 1) pages.
 */
public class TermsOfService extends WebPageView {
    public static int TERMS_OF_SERVICE;
    public static int LOCATION_INFO;

    private TermsOfService() {
        super("termsOfServiceUrl", "locationInfoUrl");
    }

    @Override
    public void setLocation(int id, int extra) {
        // Any nonzero extra is stored as LOCATION_INFO, but only 1 gets through the base
        // setLocation, which indexes a two-key array.
        if (extra == 0) {
            TERMS_OF_SERVICE = id;
        } else {
            LOCATION_INFO = id;
        }
        super.setLocation(id, extra);
    }

    public static TermsOfService getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final TermsOfService instance = new TermsOfService();
    }
}
