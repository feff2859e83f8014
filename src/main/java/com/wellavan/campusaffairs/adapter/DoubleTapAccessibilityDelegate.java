/*
 * Gives a row's click action the spoken label "Double Tap to Select" in its accessibility node.
 * The superclass fills in the node's default info first, so the label is added on top of it.
 */
package com.wellavan.campusaffairs.adapter;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class DoubleTapAccessibilityDelegate extends AccessibilityDelegateCompat {

    /**
     * The RecyclerView argument is accepted but not stored.
     */
    public DoubleTapAccessibilityDelegate(RecyclerView recyclerView) {
        super();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // Give the click action a spoken label
        info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, "Double Tap to Select"));
    }
}
