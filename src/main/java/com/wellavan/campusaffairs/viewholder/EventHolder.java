/*
 * Binds an event row from a Contact whose department text holds the event's date-time in
 * yyyy-MM-dd HH:mm:ss form. Each bind parses the date of this item and of the previous adapter
 * item, then shows a header only where the month (or, in layouts without a date view, the day)
 * changes from the row above. The time view shows either the all-day text or a 12-hour time. Taps
 * on the row container go to the adapter as an item selection at the current position.
 */
package com.wellavan.campusaffairs.viewholder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Contact;
import com.wellavan.campusaffairs.util.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventHolder extends BaseHolder {

    private TextView headerView;
    private TextView timeView;
    private TextView titleView;
    private TextView dateView;
    private InfiniteScrollAdapter adapter = null;

    public EventHolder(InfiniteScrollAdapter adapter, View row) {
        super(row);
        this.adapter = adapter;
        View view = row.findViewById(R.id.tvDateHeader);
        if(view != null) {
            headerView = (TextView)view;
        }
        view = row.findViewById(R.id.tvEventTime);
        if(view != null) {
            // For French, the time column is widened to 100 dp, converted to pixels with rounding:
            // density 2.0 gives 200.5, truncated to 200 pixels.
            if (AppConfig.getLanguage().equals(Locale.FRENCH.getLanguage())) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) row.getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(displayMetrics);
                view.getLayoutParams().width = (int) (100 * displayMetrics.density + 0.5f);
                row.requestLayout();
            }
            timeView = (TextView)view;
        }
        view = row.findViewById(R.id.tvEventTitle);
        if(view != null) {
            titleView = (TextView)view;
        }
        view = row.findViewById(R.id.tvEventDate);
        if(view != null) {
            dateView = (TextView)view;
        }
        view = row.findViewById(R.id.rlEventItem);
        if(view != null) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the adapter receives the row's
                    // current position rather than the position at creation.
                    EventHolder.this.adapter.dispatchItemSelected(getAdapterPosition());
                }
            });
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void bind(BaseItem item) {
        if(item instanceof Contact) {
            Contact contact = (Contact)item;
            // One formatter is reused for parsing and all output patterns, so both dates must be
            // parsed before any applyPattern call changes its pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                // An unparseable date returns before any view is touched, so the row keeps
                // whatever text a previous bind left in it.
                date = sdf.parse(contact.getDepartment());
            }catch(ParseException ex) {
                return;
            }
            Date previousDate = null;
            // The first row, or a holder with no position (-1), has no previous date; its
            // comparison string stays empty, so its header is always shown.
            if(getAdapterPosition() > 0) {
                BaseItem previous = adapter.getItem(getAdapterPosition() - 1);
                if(previous != null && previous instanceof Contact) {
                    try {
                        previousDate = sdf.parse(((Contact)previous).getDepartment());
                    }catch(ParseException ex) {
                    }
                }
            }
            // A layout with a date view gets a month-year header plus a full date line; a layout
            // with only a header shows a day header instead.
            if(headerView != null && dateView != null) {
                //monthYear
                sdf.applyPattern("MMMM y");
                String currentMonth = sdf.format(date.getTime());
                String previousMonth = "";
                if(previousDate != null) {
                    previousMonth = sdf.format(previousDate.getTime());
                }
                sdf.applyPattern("EEE, MMMM d yyyy");
                headerView.setText(currentMonth);
                dateView.setText(sdf.format(date.getTime()));
                // Two items in the same month format to equal strings, so the second item's header
                // is hidden and the header appears only at a month change.
                headerView.setVisibility(currentMonth.trim().equalsIgnoreCase(previousMonth.trim()) ? View.GONE : View.VISIBLE);
            }else if(headerView != null) {
                sdf.applyPattern("EEE, MMMM d");
                String currentDay = sdf.format(date.getTime());
                String previousDay = "";
                if(previousDate != null) {
                    previousDay = sdf.format(previousDate.getTime());
                }
                headerView.setText(currentDay);
                headerView.setVisibility(currentDay.trim().equalsIgnoreCase(previousDay.trim()) ? View.GONE : View.VISIBLE);
            }
            if(timeView != null) {
                sdf.applyPattern("hh:mm a");
                // All-day items show the all-day text instead of a 12-hour time.
                timeView.setText(contact.isActive() ? timeView.getContext().getString(R.string.events_allday) : sdf.format(date));
            }
            if(titleView != null) {
                titleView.setText(contact.getTitle());
            }
        }
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        bind(item);
    }
}
