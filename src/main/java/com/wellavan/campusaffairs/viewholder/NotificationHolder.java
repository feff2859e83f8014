/*
 * Binds a Room into a row with name, icon and a count badge. bind does nothing unless all four
 * views were found in the layout.
 */
package com.wellavan.campusaffairs.viewholder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Room;

/**
 * Shows a Room's name and icon, plus a count badge taken from its badge count.
 */
public class NotificationHolder extends BaseHolder {

    private ImageView iconView = null;
    private TextView nameView = null;
    private TextView countView = null;
    private LinearLayout badgeView = null;

    public NotificationHolder(View row, Typeface typeface) {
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
        view = row.findViewById(R.id.tvNotification);
        if(view != null) {
            countView = (TextView)view;
        }

        view = row.findViewById(R.id.llNotification);
        if(view != null) {
            badgeView = (LinearLayout)view;
        }
    }

    @Override
    public void bind(BaseItem item) {
        if(item instanceof Room && nameView != null && iconView != null
                && countView != null && badgeView != null) {
            Room room = (Room)item;
            nameView.setText(room.getName());
            itemView.setContentDescription(nameView.getText());
            // The icon resource id is applied without a check, so every bound room must supply a
            // valid id.
            iconView.setImageResource(room.getIconResId());
            iconView.setVisibility(View.VISIBLE);
            int count = room.getBadgeCount();
            badgeView.setBackgroundResource(R.drawable.notif_count_bg);
            // The badge hides when the count is zero or negative, and counts above 99 are capped
            // in the text: 150 shows "99+", 42 shows "42".
            badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            countView.setText(count > 99 ? "99+" : (count + ""));
        }
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        bind(item);
    }
}
