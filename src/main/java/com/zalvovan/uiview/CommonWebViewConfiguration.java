/*
 * Holds the web view dialog's display switches, which can be changed only through the nested
 * Builder. The title, controller and progress bars start on, and rotation and the not-show-today
 * bar start off. Dim and the floating back button are fixed off, and the stroke color is fixed at
 * null; none of the three has a setter.
 */
package com.zalvovan.uiview;

/**
 * How the common web view dialog looks: title bar, controller bar, progress bar, "not show today"
 * bar, dimmed frame, floating back button and rotation.
 */
public class CommonWebViewConfiguration {
    private boolean useTitleBar = true;
    private boolean useControllerBar = true;
    private boolean useRotation = false;
    private boolean useProgressBar = true;
    private boolean useNotShowToday = false;
    /**
     * Each configuration has its own controller bar settings, and all of their buttons report
     * enabled.
     */
    private final ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();

    public boolean isUseTitleBar() { return useTitleBar; }
    public boolean isUseControllerBar() { return useControllerBar; }
    public boolean isUseRotation() { return useRotation; }
    public boolean isUseProgressBar() { return useProgressBar; }
    public boolean isUseNotShowToday() { return useNotShowToday; }
    public boolean isUseDim() { return false; }
    public boolean isUseFloatingBackButton() { return false; }
    public String getStrokeColor() { return null; }
    public ControllerBarConfiguration getControllerBarConfiguration() { return controllerBarConfiguration; }

    public static class Builder {
        private final CommonWebViewConfiguration configuration;

        public Builder() {
            this(new CommonWebViewConfiguration());
        }

        /**
         * The protected constructor lets a subclass Builder fill in a subclass configuration
         * instance.
         */
        protected Builder(CommonWebViewConfiguration configuration) {
            this.configuration = configuration;
        }

        public Builder setUseTitleBar(boolean use) { configuration.useTitleBar = use; return this; }
        public Builder setUseControllerBar(boolean use) { configuration.useControllerBar = use; return this; }
        public Builder setUseRotation(boolean use) { configuration.useRotation = use; return this; }
        public Builder setUseProgressBar(boolean use) { configuration.useProgressBar = use; return this; }
        public Builder setUseNotShowToday(boolean use) { configuration.useNotShowToday = use; return this; }

        /**
         * build returns the same object the setters changed, so setter calls made after build
         * still change the configuration already returned.
         */
        public CommonWebViewConfiguration build() { return configuration; }
    }
}
