/*
 * Linear layout that draws an insetForeground drawable across the four system window inset bands
 * after its children are drawn. The constructors read the drawable. fitSystemWindows stores the
 * insets and enables drawing when a drawable exists, and draw paints top, bottom, left and right
 * bands from those insets. The drawable's callback is tied to this view only while it is attached.
 */
package com.ixlevan.makasarradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Scratch rectangle shared by the four bands to avoid allocating during draw.
     */
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;


    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the insetForeground attribute from the ScrimInsetsFrameLayout styleable, so both
        // layouts take the same XML attribute.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // Nothing is drawn until insets arrive through fitSystemWindows.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();


        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // The canvas is shifted by the scroll offset so the bands stay at the window edges
            // rather than scrolling with content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            // Side bands run only between the top and bottom bands, which avoids overlap at the
            // corners. For example, with height 1000 and insets of top 50 and bottom 100, the side
            // bands span y 50–900.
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
        // The insets are copied, so the stored bands do not follow later changes to the caller's
        // Rect.
        this.insets = new Rect(insets);
        // With no drawable there is nothing to paint, so drawing stays off.
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returns true, consuming the insets here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable invalidate this view while it is attached;
            // onDetachedFromWindow removes it.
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
