/*
 * Callback for a tap or long press on a RecyclerView child, with its adapter position.
 */
package com.wellavan.campusaffairs.adapter;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
