package com.belnenex.callback;

import android.support.v7.widget.RecyclerView;

/**
 * Interface definition for a call back to be invoked when a item is clicked.
 */
public interface OnItemClickListener {

    /**
     * @param adapter The adapter where the click happened.
     * @param position The position of the item that was clicked.
     */
    public void onItemClick(RecyclerView.Adapter adapter, int position);

}
