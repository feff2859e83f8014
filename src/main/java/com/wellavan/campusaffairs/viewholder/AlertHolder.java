/*
 * Binds one row of a notification list, which is either a notice card or a section header
 * depending on the String tag of the row view. The constructor looks up only the views of that row
 * type and registers the holder as click listener on the card or on the header button. bind fills
 * those views from a Notice or an Attachment and skips any view that was not found. Clicks go to
 * the shared InfiniteScrollAdapter as an action code with the current adapter position and the
 * adapter's item there.
 */
package com.wellavan.campusaffairs.viewholder;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.model.Attachment;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Notice;
import com.wellavan.campusaffairs.util.ModuleLoader;

public class AlertHolder extends BaseHolder implements View.OnClickListener {

    private View row = null;
    private TextView descView = null;
    private TextView timeView = null;
    private TextView headerTitleView = null;
    private TextView headerButton = null;
    private RelativeLayout titleLayout = null;
    private InfiniteScrollAdapter adapter;

    public AlertHolder(InfiniteScrollAdapter adapter, View row) {
        super(row);
        this.row = row;
        this.adapter = adapter;
        String rowType = (String)row.getTag();
        // The row's tag must be a non-null String; a tag other than these two leaves every view
        // field null, so a later bind only sets the selection state of the row.
        if(rowType.equalsIgnoreCase("notifs")) {
            descView = (TextView)row.findViewById(R.id.tvAlertDesc);
            titleLayout = (RelativeLayout)row.findViewById(R.id.rlTitle);
            timeView = (TextView)row.findViewById(R.id.tvAlertTime);
            ((CardView)row.findViewById(R.id.card_view)).setOnClickListener(this);
        }
        else if(rowType.equalsIgnoreCase("notifs_header")) {
            headerTitleView = (TextView)row.findViewById(R.id.tvSessionHeaderTitle);
            headerButton = (TextView)row.findViewById(R.id.btnSessionHeaderButton);
            headerButton.setOnClickListener(this);
        }
    }

    @Override
    public void bind(BaseItem item) {
        if(item instanceof Notice) {
            Notice notice = (Notice)item;
            if(descView != null) {
                descView.setText(notice.getTitle());
            }
            if(titleLayout != null) {
                titleLayout.setBackgroundResource((notice.isRead() ? R.color.notification_bg_seen_color : R.color.notification_bg_color));
            }
            if(timeView != null) {
                timeView.setText(ModuleLoader.formatNotification(notice.getPriority(), notice.getTimestamp()));
            }

            if(row != null && adapter != null) {
                // Selection is read from the adapter at this holder's current position: a selected
                // row turns light grey and activated, and any other row is reset to white.
                boolean isSelected = adapter.isSelected(getAdapterPosition());
                row.setBackgroundColor(isSelected ? Color.LTGRAY : Color.WHITE);
                row.setActivated(isSelected);
            }
        }
        else if(item instanceof Attachment) {
            Attachment attachment = (Attachment)item;
            if(headerTitleView != null) {
                headerTitleView.setText(attachment.getName());
            }
            if(headerButton != null) {
                headerButton.setVisibility(attachment.isSelected() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        bind(item);
    }

    @Override
    public void onClick(View v) {
        if(adapter != null) {
            int pos = getAdapterPosition();
            // Action 0 means a tap on the notice card and 1 a tap on the header button; the
            // adapter is passed its own item at that position.
            int action = 0;
            if(v == headerButton) {
                action = 1;
            }
            adapter.dispatchItemAction(action, pos, adapter.getItem(pos));
        }
    }
}
