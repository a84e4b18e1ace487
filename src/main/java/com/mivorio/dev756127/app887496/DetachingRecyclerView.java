package com.mivorio.dev756127.app887496;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches itself from the underlying adapter when the view is removed from
 * the window.
 */
public class DetachingRecyclerView
    extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true as the second argument keeps the existing views for recycling. Setting a
        // null adapter unregisters this view's observer, so a long-lived adapter no longer holds a
        // reference to a detached view.
        swapAdapter(null, true);
    }
}
