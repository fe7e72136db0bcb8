package com.zalvovan.uiview.gamereview;

import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;

/**
 * Starts the deep links the game review page hands over, the same way as the common web view.
 */
public class GameReviewDeepLinkManager extends CommonWebViewDeepLinkManager {
}
