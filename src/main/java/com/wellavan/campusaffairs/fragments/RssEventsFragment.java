/*
 * Lists RSS events in a RecyclerView. requestData starts RSSEventDownloaderService with a fixed
 * feed address, flags a refresh when the swipe gesture triggered it, and shows a loading text and
 * blocking dialog while no events are held. updateContent reads the stored events from the
 * database helper after a short delay, and showEvents switches between the list and the empty
 * text. Tapping an event builds a detail address from its dash-separated key and opens
 * RSSEventDetailsActivity.
 */
package com.wellavan.campusaffairs.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.campusaffairs.acmecampus.R;
import com.wellavan.campusaffairs.CampusAffairs;
import com.wellavan.campusaffairs.RSSEventDetailsActivity;
import com.wellavan.campusaffairs.adapter.InfiniteScrollAdapter;
import com.wellavan.campusaffairs.adapter.ItemClickListener;
import com.wellavan.campusaffairs.adapter.RecyclerItemClickListener;
import com.wellavan.campusaffairs.decoration.DividerItemDecoration;
import com.wellavan.campusaffairs.model.BaseItem;
import com.wellavan.campusaffairs.model.Event;
import com.wellavan.campusaffairs.util.RSSEventDownloaderService;

import java.util.ArrayList;

public class RssEventsFragment extends BaseFragment 
{
	private TextView emptyText = null;
	private RecyclerView recyclerView = null;
	private InfiniteScrollAdapter adapter = null;
	/**
	 * Last list read from the database; showLoadingIfEmpty checks it to decide whether to show the
	 * loading state.
	 */
	private ArrayList<BaseItem> events = null;
	/**
	 * Feed address sent to the download service on every request.
	 */
	private  String  feedUrl = "http://www.campus.example/controls/cms_v2/components/rss/rss.aspx?sid=1625&gid=1&calcid=1025&page_id=13";
	    
	public static RssEventsFragment newInstance() 
	{
		return new RssEventsFragment();
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        final View view = inflater.inflate(R.layout.fragment_rssevents, container, false);
        emptyText = (TextView)view.findViewById(R.id.tvEmptyViewText);
        // The loading text is the starting state until the first read of stored events finishes.
        emptyText.setText(getString(R.string.loading_message, new Object[] { getString(R.string.title_events) }));
        
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh() 
			{
				// Refresh state is set before requesting so requestData sees isRefreshing() as
				// true and adds the refresh extra.
				setRefreshState(true, true);
				requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId()); 
			}
		});

        recyclerView = (RecyclerView)view.findViewById(R.id.rvEvents);
        recyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.line_divider)));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		adapter = new InfiniteScrollAdapter(getActivity(), R.layout.item_rssevent, 22, null, recyclerView);
		recyclerView.setAdapter(adapter);

    	recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new ItemClickListener() 
    	{
		    @Override
		    public void onItemClick(View view, int position) 
		    {
		    	BaseItem item = adapter.getItem(position);
		    	if (item != null && (item instanceof Event)) 
		    	{
		    		Event eventItem = (Event)item;
		    		// The event key holds the sid, content id and item id separated by dashes
		    		String[] keyParts = eventItem.getUrl().split("-");
		    		// Keys with fewer than three parts are ignored; for a key such as "a-b-c" the
		    		// parts fill sid, contentid and ciid in that order, and any fourth part is
		    		// dropped.
		    		if (keyParts.length > 2)
		    		{
		    			String urlpath = String.format("http://www.campus.example/controls/cms_v2/Components/iCalendar/iCalendar.aspx?sid=%s&contentid=%s&ciid=%s&crid=0&type_alias=[event]", keyParts[0], keyParts[1], keyParts[2]);

		    			Intent intent = new Intent(getContext(), RSSEventDetailsActivity.class); 
		    			// Needed because the activity is started from a context that may not be an
		    			// activity.
		    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    			Bundle bundle = new Bundle();
		    			bundle.putString("urlpath", urlpath);
		    			bundle.putString("Uid", eventItem.getUrl());
		    			bundle.putLong("EventId", item.getId());
		    			bundle.putString("EventTitle", eventItem.getTitle());
		    			intent.putExtras(bundle);
		    			startActivity(intent);
		    		}
		    	}
		    }
		    @Override
		    public void onItemLongClick(View view, int position) {}
    	}));		
        updateContent(false);
        requestData(CampusAffairs.getInstance().getPopupPreferences().getCurrentRoleId());

        return view;
    }

    @Override
    protected void updateContent(boolean withEmptyMessage) 
    {
    	
    	// The flag is ignored; the 150 ms delay posts the read to the calling thread's looper, and
    	// views are touched only if the fragment is still attached.
    	new Handler().postDelayed(new Runnable() 
        {
            @Override
            public void run()
            {
            	events = CampusAffairs.getInstance().getDatabaseHelper().getRssEvents("0");
                if (getActivity() != null) showEvents(events);
            }
        }, 150);
    }
    
    @Override
    public int getSectionId() 
    {
		return 1;
	}

    private void showEvents(ArrayList<BaseItem> items)
    {
        // A non-empty list closes the loading dialog; for an empty one the loading text stays
        // while that dialog is up, so the empty message appears only after loading ends.
        if (items != null && items.size() > 0)
        {
        	dismissDialog();
        	recyclerView.setVisibility(View.VISIBLE);
        	emptyText.setVisibility(View.GONE);
        	adapter.setItems(items);
        }
        else
        {
        	recyclerView.setVisibility(View.GONE);
        	if(isDialogShowing())
        	{
        		emptyText.setText(getString(R.string.loading_message, new Object[] { getString(R.string.title_events) }));
        	    
        	}
        	else
        	{
        	  emptyText.setText(getString(R.string.empty_events, new Object[] { getString(R.string.title_events) }));
        	}
          emptyText.setVisibility(View.VISIBLE);
        }
        // Runs in both branches; scrollToTop does nothing when the list is hidden or has no items.
        scrollToTop();
    }
    
    @Override
    protected void scrollToTop() 
    {
		if(recyclerView != null)
		{
	        if (recyclerView.getVisibility() == View.VISIBLE && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0)
	        {
	    		// Posted so the scroll happens after the adapter's new items are laid out.
	    		recyclerView.post(new Runnable() 
	    		{
				    @Override
				    public void run() 
				    {
				       	recyclerView.scrollToPosition(0);
				    }
				});
	        }
	    }
	}
	
   @Override
   protected void requestData(int roleId) 
   {
	   // Show loading message box in the UI...
	   showLoadingIfEmpty();
	   // roleId is not used, so every role gets the same feed.
	   Intent intent = new Intent(getContext(), RSSEventDownloaderService.class);
       intent.putExtra("url", feedUrl);
       // The refresh extra is added only while the swipe gesture is active.
       if (swipeRefreshLayout.isRefreshing())
       {
    	   intent.putExtra("refresh", true);
       }
	   intent.putExtra("url", feedUrl);
	   getActivity().startService(intent);
   }
 
   private void showLoadingIfEmpty() 
   {
	   if (events == null || events.size() == 0) 
	   {
		   emptyText.setText(getString(R.string.loading_message, new Object[] { getString(R.string.title_events) })); 
		   emptyText.setVisibility(View.VISIBLE);
		   recyclerView.setVisibility(View.GONE);
			    
		   // Created once and reused; it is not cancelable, so it stays until showEvents receives
		   // events or onPause dismisses it.
		   if (dialog == null) 
		   {
		       dialog = new Dialog(getActivity());
			   dialog.setCancelable(false);
			   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			   dialog.setContentView(R.layout.progressbar_dialog);
			   dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		   } 
		   // Shown only after the fragment is marked loaded; before that only the loading text
		   // appears.
		   if (loaded)
		   {
			   dialog.show();
		   }
	   }
   }
   
  @Override
  public void onResume() 
  {
	  super.onResume();
	  setRefreshState(false, true);
  }
  
  @Override
  public void onPause() 
  {
	  super.onPause();
	  if (dialog != null)
	  {
		// Dismissed because the dialog cannot be cancelled by the user and would otherwise stay
		// over the next screen.
		dialog.dismiss();
	  }
	  setRefreshState(false, false);
  }
}
