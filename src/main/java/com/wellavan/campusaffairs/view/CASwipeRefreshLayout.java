/*
 * Overrides canChildScrollUp so that the refresh gesture asks the ScrollView given to
 * setScrollView whether it can still scroll up.
 */
package com.wellavan.campusaffairs.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A SwipeRefreshLayout whose content sits in a ScrollView that is not its direct child: the pull
 * starts only once that scroll view is at its top.
 */
public class CASwipeRefreshLayout extends SwipeRefreshLayout {

    private ScrollView scrollView;

    public CASwipeRefreshLayout(Context context) {
        super(context);
    }

    public CASwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no scroll view set, or one that is hidden or gone, the default check of the direct
        // child applies.
        if (scrollView != null && scrollView.getVisibility() == VISIBLE) {
            // True while the view is not at its top, so the pull scrolls the content instead.
            return scrollView.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
