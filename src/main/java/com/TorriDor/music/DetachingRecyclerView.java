/*
 * Detaches its adapter whenever the view leaves its window. It swaps in a null adapter, so a
 * removed list stops holding the adapter and any views it has cached.
 */
package com.TorriDor.music;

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
    protected void onDetachedFromWindow() {
        // The base class does its own detach handling first; only after that is the adapter
        // removed.
        super.onDetachedFromWindow();
        // Clears out adapter references, and clears cached views.
        swapAdapter(null, true);
    }
}
