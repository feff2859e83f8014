package com.wellavan.campusaffairs.viewholder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Room;

/**
 * Shows a Room's name with an icon taken from its icon resource.
 */
public class ImageTextHolder extends BaseHolder {

    private ImageView iconView = null;
    private TextView nameView = null;

    public ImageTextHolder(View row, Typeface typeface) {
        super(row);
        View view = null;
        view = row.findViewById(R.id.ivIcon);
        if(view != null) {
            iconView = (ImageView)view;
        }
        view = row.findViewById(R.id.tvName);
        if(view != null) {
            nameView = (TextView)view;
            if(typeface != null) {
                nameView.setTypeface(typeface);
            }
        }
    }

    @Override
    public void bind(BaseItem item) {
        // Nothing is bound unless the item is a Room and both views were found.
        if(item instanceof Room && nameView != null && iconView != null) {
            Room room = (Room)item;
            nameView.setText(room.getName());
            itemView.setContentDescription(nameView.getText());
            // An icon resource of -1 leaves the current icon image unchanged. Any other value is used as an
            // image resource id.
            if(room.getIconResId() != -1) {
                iconView.setImageResource(room.getIconResId());
            }
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        bind(item);
    }
}
