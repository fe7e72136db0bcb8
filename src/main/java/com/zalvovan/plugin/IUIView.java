package com.zalvovan.plugin;

import com.zalvovan.UIView;

/**
 * A plug-in that shows a view. setLocation hands it the id it owns.
 */
public interface IUIView extends IRequest {
    void setLocation(int id, int extra);

    void show(int id, UIView.UIViewListener listener);

    void close();
}
