/*
 * Adds a drawable divider between the children of a RecyclerView laid out by a
 * LinearLayoutManager. getItemOffsets reserves the divider's intrinsic height above each item in a
 * vertical list, or its intrinsic width to the left of each item in a horizontal one. onDrawOver
 * then paints the drawable over the list once for every attached child. With a null drawable both
 * passes fall back to the default, so no space is added and nothing is drawn.
 */
package com.wellavan.campusaffairs.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    /**
     * Returns the LinearLayoutManager's orientation and throws IllegalStateException for any other
     * layout manager, so both the offset pass and the drawing pass stop on an unsupported list.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        }else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if(divider == null) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        if(getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        }else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(divider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();
        // The cross-axis bounds are fixed once from the parent's padding; only the main-axis pair
        // is recomputed for each child.
        int left = 0, right = 0, top = 0, bottom = 0, size;
        if(orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        }else {
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        for (int i = 0 ; i < childCount ; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            if(orientation == LinearLayoutManager.VERTICAL) {
                // Example: a child with bottom 300, bottom margin 4 and a 2-pixel divider gets a
                // divider from 296 to 298.
                top = child.getBottom() - params.bottomMargin;
                bottom = top + size;
            }else {
                // The divider ends at the child's left edge less its left margin; a left of 100,
                // margin 0 and width 2 gives bounds 98 to 100.
                left = child.getLeft() - params.leftMargin - size;
                right = left + size;
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
