/*
 * Shows the name of a Room or a Course in a single text view, using the given typeface when one is
 * passed.
 */
package com.wellavan.campusaffairs.viewholder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Course;
import com.wellavan.campusaffairs.model.Room;

public class TextHolder extends BaseHolder {

    private TextView nameView = null;

    public TextHolder(View row, Typeface typeface) {
        super(row);
        View view = row.findViewById(R.id.tvName);
        if(view != null) {
            nameView = (TextView)view;
            if(typeface != null) {
                nameView.setTypeface(typeface);
            }
        }
    }

    @Override
    public void bind(BaseItem item) {
        if(nameView != null) {
            if(item instanceof Room) {
                nameView.setText(((Room)item).getName());
            }
            else if(item instanceof Course) {
                nameView.setText(((Course)item).getName());
            }
            // The content description follows the current text even when the item is neither type,
            // so it then keeps the text from an earlier bind.
            itemView.setContentDescription(nameView.getText());
        }
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        bind(item);
    }
}
