/*
 * Binds a StaffMember into a row with name, headquarters, email and a round picture. The
 * constructor wires two click paths: a tap on the email passes its text to the adapter's
 * sendEmail, and a tap on the container reports an item selection at the current position. The
 * single-argument bind delegates to the two-argument one with no loader, so text always updates
 * but the picture only changes when an ImageLoader is supplied.
 */
package com.wellavan.campusaffairs.viewholder;

import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.StaffMember;
import com.wellavan.campusaffairs.view.CircularImage;

public class StaffHolder extends BaseHolder {

    private TextView nameView;
    private TextView hqView;
    private TextView emailView;
    private CircularImage pictureView;
    private InfiniteScrollAdapter adapter = null;
    private LinearLayout container = null;

    public StaffHolder(InfiniteScrollAdapter adapter, View row) {
        super(row);
        this.adapter = adapter;
        this.nameView = (TextView)row.findViewById(R.id.tvStaffName);
        this.hqView = (TextView)row.findViewById(R.id.tvStaffHQ);
        this.emailView = (TextView)row.findViewById(R.id.tvStaffEmail);
        this.emailView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The email view is auto-linked for email addresses and marked important for
        // accessibility.
        this.emailView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        this.emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from sendEmail is caught and ignored, so the click has no further
                // effect on the row.
                try {
                    StaffHolder.this.adapter.sendEmail(StaffHolder.this.emailView.getText().toString());
                } catch (Exception ex) {
                }
            }
        });
        this.pictureView = (CircularImage)row.findViewById(R.id.ivStaffPic);

        // The profile icon serves both as placeholder and as error image for the picture.
        this.pictureView.setDefaultImageResId(R.drawable.ic_profile);
        this.pictureView.setErrorImageResId(R.drawable.ic_profile);

        this.container = (LinearLayout)row.findViewById(R.id.llMainStaff);
        container.setClickable(true);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaffHolder.this.adapter.dispatchItemSelected(getAdapterPosition());
            }
        });
    }

    @Override
    public void bind(BaseItem item) {
        // The single-argument bind passes no image loader, so the picture is never set from it.
        bind(item, null);
    }

    @Override
    public void bind(BaseItem item, ImageLoader imageLoader) {
        if(item instanceof StaffMember) {
            StaffMember member = (StaffMember)item;
            this.nameView.setText(member.getName());
            this.hqView.setText(member.getHq());
            this.emailView.setText(member.getEmail());
            this.emailView.setContentDescription(member.getEmail());
            // A missing or empty picture URL is passed on as "" instead of null, so the view is
            // still given the loader for every bound member.
            if(imageLoader != null && this.pictureView != null) {
                this.pictureView.setContentDescription(member.getName());
                String picUrl = member.getPictureUrl();
                if (picUrl != null && !picUrl.isEmpty()) {
                    this.pictureView.setImageUrl(picUrl, imageLoader);
                }
                else {
                    this.pictureView.setImageUrl("", imageLoader);
                }
            }
        }
    }
}
