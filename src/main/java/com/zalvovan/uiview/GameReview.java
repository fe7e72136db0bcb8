/*
 * Opens the game review URL in a ReviewDialog instead of the common web view, and reports each
 * stage to the caller's listener. open() builds and shows the dialog on the UI thread and keeps it
 * in reviewDialog. close(), onDestroy() and onConfigurationChanged() then act on that dialog.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.gamereview.ReviewDialog;

/**
 * The game review page, shown in a ReviewDialog. A review sent from the page rewards the player.
 */
public class GameReview extends WebPageView {
    public static int GAME_REVIEW;

    private static final String TAG = GameReview.class.getName();

    private ReviewDialog reviewDialog = null;

    private GameReview() {
        super("gameReviewUrl");
    }

    @Override
    public void setLocation(int id, int extra) {
        GAME_REVIEW = id;
        super.setLocation(id, extra);
    }

    @Override
    protected void open(final String url, final UIView.UIViewListener listener) {
        // With no current activity there is nothing to attach a dialog to, so the caller gets
        // onFailed and nothing opens.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        // runOnUiThread runs the dialog setup at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity's current system UI visibility flags go to the dialog along with
                // the URL and a fixed review configuration.
                final ReviewDialog dialog = new ReviewDialog(activity, com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME, url,
                        new GameReviewViewConfiguration(), activity.getWindow().getDecorView().getSystemUiVisibility());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // On dismissal, onRewarded comes before onClosed, and only if the dialog
                        // reports a sent review.
                        if (listener != null) {
                            if (dialog.getIsSendReview()) {
                                listener.onRewarded();
                            }
                            listener.onClosed();
                        }
                    }
                });
                // Holds the newest dialog; a second open replaces the reference, so close()
                // reaches only the latest one.
                reviewDialog = dialog;
                dialog.show();
                // onOpened fires after show() has been called, not when the dialog is built.
                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    @Override
    public void close() {
        if (reviewDialog != null && reviewDialog.isShowing()) {
            reviewDialog.dismiss();
        }
    }

    @Override public void onDestroy() { close(); }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (reviewDialog != null && reviewDialog.isShowing()) {
            reviewDialog.onConfigurationChanged();
        }
    }

    public static GameReview getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        static final GameReview instance = new GameReview();
    }
}
