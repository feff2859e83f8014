package com.wellavan.campusaffairs.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.wellavan.campusaffairs.model.BaseItem;

/**
 * Base for all list holders. The view field holds the same row as itemView.
 */
public abstract class BaseHolder extends RecyclerView.ViewHolder {

    protected View view = null;

    public BaseHolder(View row) {
        super(row);
        this.view = row;
    }

    public abstract void bind(BaseItem item);

    /**
     * By default the image-loader form does nothing, so each subclass overrides it.
     */
    public void bind(BaseItem item, ImageLoader imageLoader) {
    }
}
