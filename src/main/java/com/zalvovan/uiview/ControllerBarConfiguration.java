package com.zalvovan.uiview;

/**
 * Which buttons of a web view's controller bar are enabled. All are by default.
 */
public class ControllerBarConfiguration {
    public boolean isUseBack() { return true; }
    public boolean isUseForward() { return true; }
    public boolean isUseRefresh() { return true; }
    public boolean isUseBrowser() { return true; }
    public boolean isUseShare() { return true; }
}
