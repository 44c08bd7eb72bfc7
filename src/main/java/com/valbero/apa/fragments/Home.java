/*
 * Shows a paged list of items fetched over HTTP, with an ads strip above it built from the same
 * items. After the host activity attaches, onActivityCreated wires the RecyclerView and adapter,
 * then getSize waits for the first layout, records a height and fetches page 1 with request id 1;
 * scrolling near the end fetches later pages with id 2. Both results arrive in onFinish, which
 * replaces the rows for id 1 and appends them for id 2. Taps on the list or on the ads open the
 * detail page through the APA activity, and cPage, the adapter and task are shared by these paths.
 */
package com.valbero.apa.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pelrolio.adapter.PropertyAdapter;
import com.valbero.apa.APA;
import com.valbero.apa.R;
import com.valbero.apa.callbacks.IItemHandler;
import com.valbero.apa.controls.AdsControl;
import com.valbero.apa.helper.RecyclerOnScrollListener;
import com.valbero.background.HTTPBackgroundTask;
import com.valbero.common.Item;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class Home extends ParentFragment implements IItemHandler{

	private RecyclerView mRecyclerView;
	private PropertyAdapter mAdapter=null;
	/**
	 * The host activity, cast in onAttach; properties, toasts and the detail page are all reached
	 * through it, so the host must be an APA.
	 */
	private APA apa=null;
	private View footer=null;
	/**
	 * Height of catgr_view from the first layout pass; it stays -1 until then and later sizes the
	 * ads strip.
	 */
	private int height=-1;
	/**
	 * Page index put into the list URL; the scroll listener overwrites it before each load-more
	 * request.
	 */
	private int cPage=1;
	private View layout=null; 
	private HTTPBackgroundTask task=null;
	
	private AdsControl ads=null;
	
	/**
	 * Held weakly so this fragment does not keep the listener alive; it is set through
	 * setListener.
	 */
	protected WeakReference<HomeFragmentListener> callback=null;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        apa=(APA)activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	layout=inflater.inflate(R.layout.media_layout, container, false);
    	ads=(AdsControl)layout.findViewById(R.id.adscontrol);
    	// Ad taps open the same detail page as list taps.
    	ads.setOnChildClickListener(new AdsControl.OnChildClickListener() {
			@Override
			public void onChildClick(int id, Item item) {
				apa.showDetailPage(item);
			}
		});
        return layout;
    }
        

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(apa);
		
		mRecyclerView=(RecyclerView)layout.findViewById(R.id.vid_list);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// The page number is stored before getData(2) reads it, so the request URL and the tag
		// later set in onFinish use the same value.
		mRecyclerView.setOnScrollListener(new RecyclerOnScrollListener(layoutManager) {
		     @Override
		     public void onLoadMoreData(int currentPage) {
			         cPage=currentPage;
			   		 getData(2);
				}
				    	  });
						  
		mAdapter = new PropertyAdapter(apa,  apa.getPropertyValue("LOAD_IMG"));
        mRecyclerView.setAdapter(mAdapter);
        footer=View.inflate(apa, R.layout.footer, null);
        footer.setVisibility(View.GONE);
        
        getSize();		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// A request still running would call back into a view that is gone.
		cancelRequest();
		super.onDestroyView();
	}

	// Waits for the first layout pass to measure the view, then loads the first page once
	private void getSize() {
		ViewTreeObserver vt=getView().findViewById(R.id.catgr_view).getViewTreeObserver();
		vt.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				// Global layout fires on every layout pass; the tag marks that the first load
				// already ran, so a relayout does not fetch page 1 again.
				if(getView().findViewById(R.id.catgr_view).getTag()==null)
				{
					getView().findViewById(R.id.catgr_view).setTag(1);
					
					height=getView().findViewById(R.id.catgr_view).getHeight();
					
					if(callback!=null)
					{
						callback.get().onFragmentAttached();
					}
					getData(1);
				}
			}});
	}
	
	private void getData(int requestId)
	{
		// Builds the URL from the PROPERTY_LIST template; with cPage 3, every (PAGE_INDEX) becomes
		// 3.
		String link=apa.getPropertyValue("PROPERTY_LIST");
		link=link.replace("(PAGE_INDEX)", cPage+"");
		// Only the newest task is kept, so cancelRequest reaches just that one; the requestId (1
		// from getSize, 2 from scrolling) matches the two cases onFinish handles.
		task=new HTTPBackgroundTask(this, getActivity(),1,requestId);
		task.execute(new String[]{link});
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onFinish(Object results, int requestType) {
		
		// In both cases the result is a Vector whose first element is removed before the rest are
		// shown as rows; case 2 reads total_pages from it.
		switch(requestType)
		{
			// First page: a null result, or one holding only the first element, clears the list
			// and shows the vid_txt message instead of rows.
			case 1:
				try{
					if(results==null)
					{
						mAdapter.clear();
						mAdapter.notifyDataSetChanged();					
						getView().findViewById(R.id.vid_pbar).setVisibility(View.GONE);
						getView().findViewById(R.id.vid_txt).setVisibility(View.VISIBLE);
						return;
					}
					
					getView().findViewById(R.id.vid_pbar).setVisibility(View.GONE);
					
					Vector<Item> cContain=(Vector<Item>)results;
					
					Item returnItem=cContain.remove(0);
					
					
					if(cContain.size()==0)
					{
						mAdapter.clear();
						mAdapter.notifyDataSetChanged();					
						getView().findViewById(R.id.vid_txt).setVisibility(View.VISIBLE);
						return;
					}
					
					mAdapter.setItems(cContain);
					mAdapter.notifyDataSetChanged();
					// The ads strip takes a third of the measured height; a height of 900 gives
					// 300.
					ads.getLayoutParams().height=height/3;
					ads.setItems(cContain);
					
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			
				return;
			// Later pages: a null or empty result only hides the footer and keeps the current
			// rows.
			case 2:
			try{
				footer.setVisibility(View.GONE);
				
				if(results==null)return;
				
				Vector<Item> cContain=(Vector<Item>)results;
				
				if(cContain==null || cContain.size()<=0)return;
				
				Item returnItem=cContain.remove(0);
				
				// Records paging on the list's tag; cPage 2 with total_pages 5 gives "currentPage
				// : 2totalPages : 5".
				getView().findViewById(R.id.vid_list).setTag("currentPage : "+cPage+"totalPages : "+returnItem.getAttribute("total_pages"));
				
				if(cContain.size()==0)return;
				
				// New rows go after the ones the adapter already holds, so earlier pages stay on
				// top, and the ads get the combined list.
				Vector<Item> oldCContain=mAdapter.getItems();
				oldCContain.addAll(cContain);
				
				mAdapter.setItems(oldCContain);
				mAdapter.notifyDataSetChanged();
				ads.setItems(oldCContain);
				
			} catch(Exception ex){
				ex.printStackTrace();
			}
			return;
		}
			
	}

	@Override
	public void onError(String errorCode, int requestType) {
		// The error code is shown as the toast text, and both loading indicators are hidden,
		// whatever the request id.
		apa.showToast(errorCode);
		getView().findViewById(R.id.vid_pbar).setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
	}
	
	private void cancelRequest()
	{
		// Only a task that is still running is cancelled; cancel(true) allows its worker thread to
		// be interrupted.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING){
			task.cancel(true);
			task=null;
	    }
	}
	
	@Override
	public void onFragmentChildClick(View view) {
		// getChildPosition maps the tapped row view to its adapter position, which indexes the
		// adapter's item list.
		int itemPosition=mRecyclerView.getChildPosition(view);
		Item item = mAdapter.getItems().get(itemPosition);
		apa.showDetailPage(item);
		super.onFragmentChildClick(view);
	}
	
	public static interface HomeFragmentListener
	{
		 public void onFragmentAttached();
	}
	
	public void setListener(HomeFragmentListener aCallback)
	{
		// Only a weak reference is kept, so the caller must hold the listener elsewhere for it to
		// stay reachable.
		callback = new WeakReference<HomeFragmentListener>(aCallback);
	}
	
}
