/*
 * Turns a list of BaseItem into RecyclerView rows of one configured layout and supports paged
 * loading. With the second constructor and a LinearLayoutManager, a scroll listener posts
 * loadMoreRunnable once the last visible row comes within visibleThreshold of the end, but only
 * while loading is false. The runnable calls onLoadMore and sets loading back to true. The caller
 * then appends a null placeholder with addLoadingItem, which shows as the progress row. When data
 * arrives, removeLoadingItem drops the placeholder and clears loading, so the next scroll can
 * trigger again. Every holder is given the adapter itself, and the dispatch methods forward to
 * whichever listeners are set.
 */
package com.wellavan.campusaffairs.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.model.Attachment;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.viewholder.AlertHolder;
import com.wellavan.campusaffairs.viewholder.BaseHolder;
import com.wellavan.campusaffairs.viewholder.EventHolder;
import com.wellavan.campusaffairs.viewholder.MonthHolder;
import com.wellavan.campusaffairs.viewholder.NewsHolder;
import com.wellavan.campusaffairs.viewholder.ProgressHolder;
import com.wellavan.campusaffairs.viewholder.StaffHolder;
import com.wellavan.campusaffairs.viewholder.TextHolder;

import java.util.ArrayList;

public class InfiniteScrollAdapter extends RecyclerView.Adapter {
    private ArrayList<BaseItem> items;
    private OnLoadMoreListener loadMoreListener;
    private OnItemSelectedListener itemSelectedListener;
    private OnItemActionListener itemActionListener;

    /**
     * Null when the second constructor is used. It is passed unchanged to every holder's bind.
     */
    private final ImageLoader loader;
    private Context context;
    private int layoutId;
    private int viewType;
    private SingleSelection selection;
    /**
     * Example: with 20 rows, the last visible position 18 satisfies 20 <= 18 + 2, so a load is
     * requested.
     */
    private int visibleThreshold = 2;
    private int lastVisiblePosition;
    private int itemCount;
    /**
     * Starts true, so no load can fire until the first removeLoadingItem clears it.
     */
    private boolean loading = true;

    private final RecyclerView recyclerView;
    /**
     * The runnable is posted rather than run inside onScrolled, because RecyclerView does not
     * allow adapter changes during a scroll callback. Setting loading afterwards stops the next
     * scroll events from asking again before removeLoadingItem runs.
     */
    private final Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
            loading = true;
        }
    };

    /**
     * This constructor adds no scroll listener, so load-more never triggers from scrolling.
     */
    public InfiniteScrollAdapter(Context context, int layoutId, int viewType, ImageLoader loader, RecyclerView recyclerView) {
        this.context = context;
        this.layoutId = layoutId;
        this.viewType = viewType;
        this.loader = loader;
        selection = new SingleSelection(-1, false);
        this.recyclerView = recyclerView;
    }

    public InfiniteScrollAdapter(Context context, RecyclerView recyclerView, int layoutId, int viewType) {
        this.context = context;
        this.layoutId = layoutId;
        this.viewType = viewType;
        loader = null;
        this.recyclerView = recyclerView;
        selection = new SingleSelection(-1, false);
        // The layout manager must already be set when this runs, otherwise no listener is added.
        // GridLayoutManager also passes this check because it extends LinearLayoutManager.
        if (this.recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // Ask for more items once the end of the list comes near
                    if (!loading && itemCount <= lastVisiblePosition + visibleThreshold && InfiniteScrollAdapter.this.recyclerView != null) {
                        InfiniteScrollAdapter.this.recyclerView.post(loadMoreRunnable);
                    }
                }
            });
        }
    }

    /**
     * Types 0 to 4 and 22 come from the constructor's viewType and inflate the configured
     * layoutId. Type 20 is the progress row and 21 the notification header. The "notifs" and
     * "notifs_header" tags let the two AlertHolder row kinds be told apart. Any other type returns
     * null.
     */
    public BaseHolder createHolder(ViewGroup parent, int type) {
        BaseHolder baseHolder = null;
        switch (type) {
            case 0:
                baseHolder = new NewsHolder(LayoutInflater.from(context).inflate(layoutId, parent, false), this);
                break;
            case 1:
                baseHolder = new EventHolder(this, LayoutInflater.from(context).inflate(layoutId, parent, false));
                break;
            case 2:
                View v = LayoutInflater.from(context).inflate(layoutId, parent, false);
                v.setTag("notifs");
                baseHolder = new AlertHolder(this, v);
                break;
            case 3:
                baseHolder = new TextHolder(LayoutInflater.from(context).inflate(layoutId, parent, false), null);
                break;
            case 4:
                baseHolder = new StaffHolder(this, LayoutInflater.from(context).inflate(layoutId, parent, false));
                break;
            case 20:
                baseHolder = new ProgressHolder(LayoutInflater.from(context).inflate(R.layout.progressbar_item, parent, false));
                break;
            case 21:
                View headerView = LayoutInflater.from(context).inflate(R.layout.item_notif_header, parent, false);
                headerView.setTag("notifs_header");
                baseHolder = new AlertHolder(this, headerView);
                break;
            case 22:
                baseHolder = new MonthHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
                break;
        }
        return baseHolder;
    }

    public BaseItem getItem(int position) {
        // Returns null when no list is set, when the position is past the end or -1, and for the
        // null loading placeholder itself.
        if (items != null && items.size() >= position + 1 && position != -1) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Adds a placeholder only when paging is active and the list already has rows, so an empty
     * list never shows only a spinner.
     */
    public void addLoadingItem() {
        if (loadMoreListener != null && items != null && items.size() > 0) {
            items.add(null);
            notifyItemInserted(items.size() - 1);
        }
    }

    public void dispatchItemAction(int action, int position, BaseItem item) {
        if (itemActionListener != null) {
            itemActionListener.onItemAction(action, position, item);
        }
    }

    public void bindHolder(BaseHolder holder, int position) {
        // The position check skips binding when the list has shrunk below the position. The loader
        // may be null here.
        if (holder != null && items.size() >= position + 1) {
            holder.bind(items.get(position), loader);
            if (!(holder == null || holder.itemView == null)) {
                ViewCompat.setAccessibilityDelegate(holder.itemView, new DoubleTapAccessibilityDelegate(recyclerView));
            }
        }
    }

    public void setItemActionListener(OnItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    public void setItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void sendEmail(String email) {
        if (context != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email)));
        }
    }

    /**
     * The caller's list is kept by reference, not copied. Later changes to it are shown only after
     * a notify call.
     */
    public void setItems(ArrayList<BaseItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Only holders created after this call inflate the new layout.
     */
    public void setItemsWithViewType(ArrayList<BaseItem> items, int layoutId) {
        this.layoutId = layoutId;
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The trailing null is removed only while a load is pending. loading is cleared even when
     * there is no placeholder. Example: 11 entries with null at index 10 shrink to size 10, and
     * notifyItemRemoved(10) names the old last index.
     */
    public void removeLoadingItem() {
        try {
            if (loading && loadMoreListener != null && items != null && items.size() > 0 && items.get(items.size() - 1) == null) {
                items.remove(items.size() - 1);
                notifyItemRemoved(items.size());
            }
            loading = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dispatchItemSelected(int position) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(position);
        }
    }

    public ArrayList<BaseItem> getItems() {
        return items;
    }

    /**
     * Checks against the selection made in the constructor, which starts with nothing selected
     * (-1).
     */
    public boolean isSelected(int position) {
        return selection.isSelected(position);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    // A null item is the loading row (20); attachments in the notification list use the header row (21)
    @Override
    public int getItemViewType(int position) {
        // Without a load listener, null entries keep the configured type. Type 20 is decided
        // first, and null is never an Attachment, so a placeholder in the notification list stays
        // a progress row.
        int itemViewType = viewType;
        if (loadMoreListener != null && items != null) {
            itemViewType = items.get(position) != null ? viewType : 20;
        }
        if (itemViewType == 2 && items != null && (items.get(position) instanceof Attachment)) {
            return 21;
        }
        return itemViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((BaseHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnItemActionListener {
        void onItemAction(int action, int position, BaseItem item);
    }
}
