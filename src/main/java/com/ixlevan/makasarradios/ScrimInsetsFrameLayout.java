/*
 * Frame layout that paints one drawable into the four border bands of the system window insets, on
 * top of its children. The drawable comes from the insetForeground attribute at construction.
 * fitSystemWindows records the insets and turns drawing on, and draw then paints the bands after
 * normal view drawing. Attach and detach connect and disconnect the drawable's callback.
 */
package com.ixlevan.makasarradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for every band, so draw allocates nothing per frame.
     */
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs,
                                int defStyle) {

        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        // The TypedArray is recycled right after its single read, since nothing else uses it.
        array.recycle();

        // Drawing stays off until fitSystemWindows has supplied insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            // Top and bottom bands span the full width, while the side bands cover only the height
            // between them, so corners are painted once. For example, with width 1080, height 1920
            // and insets of top 63 and bottom 126, the top band is y 0–63, the bottom band y
            // 1794–1920, and the side bands y 63–1794.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept, so later changes to the argument do not move the bands.
        this.insets = new Rect(insets);

        // Drawing is turned on only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed by this layout.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // With the callback set, invalidations from the drawable, such as animation frames,
            // redraw this view; detaching clears it.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }


    /**
     * Stores the insets callback.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }


    public static interface OnInsetsCallback {
    }
}
