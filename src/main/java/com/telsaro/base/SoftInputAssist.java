/*
 * Sizes the activity's content view to the height of the window's visible display frame each time
 * a global layout pass finds that height changed. The constructor takes the first child of
 * android.R.id.content and builds the listener. onResume attaches the listener and onPause removes
 * it, so it runs only between the two. onDestroy drops the view, so later calls do nothing.
 */
package com.telsaro.base;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

// In fullscreen, adjustResize no longer shrinks the content for the soft keyboard:
// keeps the content view as tall as the window's visible frame instead.
public class SoftInputAssist {
    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    /**
     * Starts at 0, so the first pass always applies a height. Comparing first stops requestLayout,
     * which causes another layout pass, from looping.
     */
    private int usableHeight;

    public SoftInputAssist(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                contentView.getWindowVisibleDisplayFrame(frame);
                int height = frame.height();
                if (height != usableHeight) {
                    usableHeight = height;
                    contentView.getLayoutParams().height = height;
                    contentView.requestLayout();
                }
            }
        };
    }

    public void onResume() {
        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    public void onPause() {
        if (contentView != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public void onDestroy() {
        contentView = null;
    }
}
