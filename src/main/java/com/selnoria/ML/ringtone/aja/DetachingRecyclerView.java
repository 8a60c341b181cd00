/*
 * A RecyclerView that gives up its adapter whenever it is detached from the window, so the adapter
 * is not left attached to a view that is no longer shown.
 */
package com.selnoria.ML.ringtone.aja;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The parent's detach handling runs first; the second argument of the swap then asks
        // RecyclerView to remove and recycle the views it currently holds.
        super.onDetachedFromWindow();
        // Release the adapter when detached from the window
        swapAdapter(null, true);
    }
}
