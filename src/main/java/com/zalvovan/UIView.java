package com.zalvovan;

import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.Coupon;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.v2.Promotion;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the SDK's views by id. Each id belongs to the IUIView plug-in it was handed to through
 * setLocation.
 */
public class UIView {
    private static final String TAG = UIView.class.getName();

    private static final Map<Integer, IUIView> views = new HashMap<Integer, IUIView>();

    public interface UIViewListener {
        void onOpened();
        void onClosed();
        void onFailed();
        void onRewarded();
    }

    /**
     * Hands the view ids the game knows to their plug-ins. The session calls this when it
     * registers its plug-ins, before any view can be asked for.
     */
    public static void setLocations() {
        setLocation(CommonWebView.getInstance(), 1, 0);
        setLocation(Coupon.getInstance(), 2, 0);
        setLocation(CustomerSupport.getInstance(), 3, 0);
        setLocation(CustomerSupport.getInstance(), 4, 1);
        setLocation(GameReview.getInstance(), 5, 0);
        setLocation(TermsOfService.getInstance(), 6, 0);
        setLocation(TermsOfService.getInstance(), 7, 1);
        // notice and promotion pages
        setLocation(Promotion.getInstance(), 8, 0);
        setLocation(Promotion.getInstance(), 9, 1);
    }

    private static void setLocation(IUIView view, int id, int extra) {
        view.setLocation(id, extra);
        views.put(id, view);
    }

    public static void show(int id, UIViewListener listener) {
        IUIView view = views.get(id);
        if (view == null) {
            Log.w(TAG, "no view for id " + id);
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        view.show(id, listener);
    }
}
