/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks by feeding
 * intercepted events to a GestureDetector. A tap is reported from onInterceptTouchEvent when the
 * detector returns true, which comes from onSingleTapUp. A long press is reported from the
 * detector's onLongPress callback. Both look up the child under the touch point and its adapter
 * position.
 */
package com.wellavan.campusaffairs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private ItemClickListener listener;
    private GestureDetector gestureDetector;

    /**
     * Reports taps and long presses on RecyclerView items.
     *
     * @param context      current context
     * @param recyclerView recyclerview instance
     * @param itemClickListener listener to handle item clicks
     */
    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ItemClickListener itemClickListener) {
        listener = itemClickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && listener != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) when the child has no
                    // known adapter position.
                    listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The detector is only fed events that land on a child while a listener is set, because
        // the null checks run first and short-circuit.
        if (!(childView == null || listener == null || !gestureDetector.onTouchEvent(e))) {
            listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
        }
        // Returning false never claims the touch, so rows and scrolling still receive every event.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
