/*
 * Binds a Report into a news row with title, intro, formatted time and PDF, web and share buttons.
 * bind stores the Report as the row's tag, and onClick reads it back so each click carries the
 * last bound item. Every click, whether on a button or on the container, is turned into an action
 * code and passed to the adapter with the current position.
 */
package com.wellavan.campusaffairs.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Report;
import com.wellavan.campusaffairs.util.AppConfig;

public class NewsHolder extends BaseHolder implements View.OnClickListener {

    private TextView titleView = null;
    private TextView subtitleView = null;
    private TextView timeView = null;
    private ImageView pdfButton = null;
    private ImageView webButton = null;
    private ImageView shareButton = null;
    private LinearLayout container = null;
    private InfiniteScrollAdapter adapter = null;
    private Context context = null;

    public NewsHolder(View row, InfiniteScrollAdapter adapter) {
        super(row);
        container = (LinearLayout)row.findViewById(R.id.llNews);
        titleView = (TextView)row.findViewById(R.id.tvNBTitle);
        subtitleView = (TextView)row.findViewById(R.id.tvNBSubtitle);
        timeView = (TextView)row.findViewById(R.id.tvNBTime);
        pdfButton = (ImageView)row.findViewById(R.id.btnPDF);
        webButton = (ImageView)row.findViewById(R.id.btnWeb);
        shareButton = (ImageView)row.findViewById(R.id.btnShare);
        // Listeners are set without null checks, so the layout must contain all three buttons and
        // the container.
        pdfButton.setOnClickListener(this);
        webButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        container.setOnClickListener(this);
        this.adapter = adapter;
        // The context is kept for formatting the report timestamp during bind.
        this.context = row.getContext();
    }

    @Override
    public void bind(BaseItem item) {
        if(item instanceof Report) {
            Report report = (Report)item;
            if(view != null) {
                // The tag is the only link from onClick back to the bound report; a click before
                // any bind passes a null report.
                view.setTag(report);
            }
            if(titleView != null) {
                titleView.setText(report.getTitle());
            }
            if(subtitleView != null) {
                subtitleView.setText(report.getIntro());
            }
            if(timeView != null) {
                timeView.setText(AppConfig.formatTimestamp(context, report.getTimestamp()));
            }
            if(pdfButton != null) {
                // The PDF button shows only when the pdf url is non-empty, and the web button
                // only when the web url is non-empty.
                pdfButton.setVisibility(TextUtils.isEmpty(report.getPdfUrl()) ? View.GONE : View.VISIBLE);
            }
            if(webButton != null) {
                webButton.setVisibility(TextUtils.isEmpty(report.getWebUrl()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        bind(item);
    }

    @Override
    public void onClick(View v) {
        int action = 0;
        // Action codes: 3 for web, 1 for share, 2 for PDF, and 0 for the container or any other
        // view.
        switch(v.getId()) {
            case R.id.btnWeb: action = 3; break;
            case R.id.btnShare: action = 1; break;
            case R.id.btnPDF: action = 2; break;
            default: action = 0; break;
        }
        if(view != null) {
            Report report = (Report)view.getTag();
            adapter.dispatchItemAction(action, getAdapterPosition(), report);
        }
    }
}
