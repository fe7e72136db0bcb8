/*
 * Builds notice and promotion page configurations with the common builder, so setters chain and
 * end in a build() that returns a PromotionViewConfiguration.
 */
package com.zalvovan.uiview.v2;

import com.zalvovan.uiview.CommonWebViewConfiguration;

/**
 * How notice and promotion pages look in the common web view.
 */
public class PromotionViewConfiguration extends CommonWebViewConfiguration {

    public static class Builder extends CommonWebViewConfiguration.Builder {
        public Builder() {
            // The base builder is given a PromotionViewConfiguration, so the cast in build() holds
            // as long as super.build() returns that object.
            super(new PromotionViewConfiguration());
        }

        /**
         * Each setter is overridden only to return this Builder type, so a chain keeps the
         * subclass, e.g. new Builder().setUseTitleBar(false).build().
         */
        @Override public Builder setUseTitleBar(boolean use) { super.setUseTitleBar(use); return this; }
        @Override public Builder setUseControllerBar(boolean use) { super.setUseControllerBar(use); return this; }
        @Override public Builder setUseRotation(boolean use) { super.setUseRotation(use); return this; }
        @Override public Builder setUseProgressBar(boolean use) { super.setUseProgressBar(use); return this; }
        @Override public Builder setUseNotShowToday(boolean use) { super.setUseNotShowToday(use); return this; }

        @Override public PromotionViewConfiguration build() { return (PromotionViewConfiguration) super.build(); }
    }
}
