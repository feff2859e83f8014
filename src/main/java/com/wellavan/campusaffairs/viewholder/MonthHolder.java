/*
 * Binds an Event into a month-style row: month and day text come from tokens of the event's
 * location, and the title view also carries the event date as its tag.
 */
package com.wellavan.campusaffairs.viewholder;

import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Event;

public class MonthHolder extends BaseHolder {

    private TextView titleView;
    private TextView monthView;
    private TextView dateView;

    public MonthHolder(View row) {
        super(row);
        View view = null;
        view = row.findViewById(R.id.tvEventTitle);

        if (view != null) {
            titleView = (TextView) view;
        }
        view = row.findViewById(R.id.tvMonth);
        if (view != null) {
            monthView = (TextView) view;
        }
        view = row.findViewById(R.id.tvDate);
        if (view != null) {
            dateView = (TextView) view;
        }
    }

    @Override
    public void bind(BaseItem item) {
        if(item != null && item instanceof Event) {
            Event event = (Event) item;
            // The location is split on spaces and must have at least three tokens: for "x Oct 5",
            // token 1 "Oct" goes to the month view and token 2 "5" to the date view.
            String[] locationParts = event.getLocation().split(" ");
            if(locationParts[1] != null) monthView.setText(locationParts[1]);
            if(locationParts[2] != null) dateView.setText(locationParts[2]);
            titleView.setText(event.getTitle());
            titleView.setTag(event.getDate());
        }
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        bind(item);
    }
}
