/*
 * Holds the loading row of an infinite-scroll list; bind ignores the item and only puts the
 * progress bar into indeterminate mode, if the layout has one.
 */
package com.wellavan.campusaffairs.viewholder;

import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.model.BaseItem;

public class ProgressHolder extends BaseHolder {

    public ProgressBar progressBar = null;

    public ProgressHolder(View row) {
        super(row);
        progressBar = (ProgressBar)row.findViewById(R.id.pbItem);
    }

    @Override
    public void bind(BaseItem item) {
        if(progressBar != null) {
            progressBar.setIndeterminate(true);
        }
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        bind(item);
    }
}
