package com.mivorio.dev798675.app1001144;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches the adapter after the view has been detached to avoid a memory leak.
 */
public class DetachingRecyclerView extends RecyclerView {
	/**
	 * Existing child views are removed and recycled along with the adapter, and this runs only
	 * after the view has finished detaching.
	 */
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
		super.onDetachedFromWindow();

		// Disconnect us from the adapter to stop leaks
		swapAdapter(null, true); // Swap the adapter to null to clean things up
	}
}
