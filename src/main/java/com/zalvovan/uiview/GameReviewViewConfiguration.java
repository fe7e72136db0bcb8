package com.zalvovan.uiview;

/**
 * How the game review dialog looks; the common web view's settings plus the detail title bar,
 * local data and immersive mode.
 */
public class GameReviewViewConfiguration extends CommonWebViewConfiguration {
    public enum ImmersiveMode { NONE, USE }

    public boolean isUseDetailTitleBar() { return true; }
    public boolean isUseLocalData() { return false; }
    public ImmersiveMode getUseImmersiveSticky() { return ImmersiveMode.NONE; }
}
