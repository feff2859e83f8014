/*
 * Turns a list of Room items into RecyclerView rows, picking one of several row layouts from each
 * item's id. getItemViewType maps an id to a type number, and onCreateViewHolder passes that
 * number to createHolder. createHolder inflates the matching layout and hands the holder the same
 * cached calibri typeface every time. onBindViewHolder binds the item and attaches a fresh
 * DoubleTapAccessibilityDelegate to the row. The adapter copies the items into its own LinkedList,
 * and every later change goes through setItems or the list that getItems returns.
 */
package com.wellavan.campusaffairs.adapter;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.model.Room;
import com.wellavan.campusaffairs.util.FontCache;
import com.wellavan.campusaffairs.viewholder.BaseHolder;
import com.wellavan.campusaffairs.viewholder.ImageTextHolder;
import com.wellavan.campusaffairs.viewholder.NotificationHolder;
import com.wellavan.campusaffairs.viewholder.TextHolder;

import java.util.LinkedList;
import java.util.List;

public class ContentAdapter extends RecyclerView.Adapter {
    /**
     * Internal copy of the rows. getItems returns this same list, so edits made through it change
     * what is shown without any notify call.
     */
    List<Room> items;
    private LayoutInflater inflater;
    private FontCache fontManager;
    private RecyclerView recyclerView;

    public ContentAdapter(Context context, List<Room> list, RecyclerView recyclerView) {
        // A new list with addAll keeps later changes to the caller's list from reaching the
        // adapter.
        items = new LinkedList<>();
        inflater = LayoutInflater.from(context);
        fontManager = FontCache.getInstance(context);
        this.recyclerView = recyclerView;
        items.addAll(list);
    }

    /**
     * Type numbers 0 to 4 match the values getItemViewType can return. Any other number leaves the
     * holder null.
     */
    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        BaseHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new TextHolder(inflater.inflate(R.layout.item_text, parent, false), fontManager.getTypeface("fonts/calibri.otf"));
                break;
            case 1:
                holder = new TextHolder(inflater.inflate(R.layout.item_text_large, parent, false), fontManager.getTypeface("fonts/calibri.otf"));
                break;
            case 2:
                holder = new ImageTextHolder(inflater.inflate(R.layout.item_icon_text, parent, false), fontManager.getTypeface("fonts/calibri.otf"));
                break;
            case 3:
                holder = new ImageTextHolder(inflater.inflate(R.layout.item_schoolname, parent, false), fontManager.getTypeface("fonts/calibri.otf"));
                break;
            case 4:
                holder = new NotificationHolder(inflater.inflate(R.layout.item_icon_text_notification, parent, false), fontManager.getTypeface("fonts/calibri.otf"));
                break;
        }
        return holder;
    }

    /**
     * Out-of-range positions give null instead of throwing. For example, position 5 with 5 items
     * returns null, and so does -1.
     */
    public Room getItem(int position) {
        if (items.size() <= position || position < 0) {
            return null;
        }
        return items.get(position);
    }

    public List<Room> getItems() {
        return this.items;
    }

    /**
     * The same list object is cleared and refilled rather than replaced, so a list obtained
     * earlier from getItems stays live. A null or empty argument leaves the adapter empty.
     * notifyDataSetChanged runs in every case.
     */
    public void setItems(List<Room> list) {
        items.clear();
        if (list != null && list.size() > 0) {
            items.addAll(list);
            notifyItemRangeChanged(0, list.size());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // The item id decides which row layout is used
    @Override
    public int getItemViewType(int position) {
        // Worked cases: id 2 gives 4 (notification row) and id 9 gives 3. Ids 5 and 40 give 2
        // (icon row), and id 15 gives 1 (large text row). Ids 2 and 9 are checked first because
        // both are also below 11.
        long id = items.get(position).getId();
        if (id == 2) {
            return 4;
        }
        if (id == 9) {
            return 3;
        }
        if (id < 11 || id >= 31) {
            return 2;
        }
        return 1;
    }

    public void bindHolder(BaseHolder holder, int position) {
        holder.bind(items.get(position));
        // A new delegate is made on every bind, so a recycled row never keeps one from its
        // previous item.
        ViewCompat.setAccessibilityDelegate(holder.itemView, new DoubleTapAccessibilityDelegate(recyclerView));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((BaseHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

}
