/*
 * Drops its adapter each time the view is detached from a window; the three constructors just
 * forward to RecyclerView.
 */
package com.ixlevan.makasarradios;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes swapAdapter recycle the views already shown, and null leaves no
        // adapter, so one must be set again after reattaching.
        swapAdapter(null, true);  // Aggressive recycling
    }
}
