package com.zalvovan;

/**
 * Views of the SDK. (Only the listener type the plug-in interface IUIView names; the views branch
 * completes this class.)
 */
public class UIView {

    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }
}
