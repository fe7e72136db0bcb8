package com.zalvovan.uiview.v2;

import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.WebPageView;

/**
 * The notice (extra 0) and promotion (extra 1) pages, shown in the common web view with the
 * configuration the game set.
 */
public class Promotion extends WebPageView {
    private static PromotionViewConfiguration configuration = new PromotionViewConfiguration.Builder().build();

    private Promotion() {
        super("noticeUrl", "promotionUrl");
    }

    public static void setViewConfiguration(PromotionViewConfiguration viewConfiguration) {
        configuration = viewConfiguration;
    }

    @Override
    protected void open(String url, UIView.UIViewListener listener) {
        CommonWebView.show(url, configuration, listener);
    }

    public static Promotion getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final Promotion instance = new Promotion();
    }
}
