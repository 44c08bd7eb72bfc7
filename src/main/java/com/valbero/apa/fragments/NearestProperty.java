/*
 * Lists items near the device's current location. onCreateView starts LocationService with a
 * MyLocationReceiver in the intent, and onActivityCreated shows a non-cancelable popup and wires
 * the list and adapter. When the service reports result code 100, UpdateLocation carries the
 * coordinates to the UI thread. There getNearestProperty fills the NEAREST_PROPERTY URL, clears
 * the list, starts request 1, closes the popup and stops the service. onFinish shows the rows, and
 * onDestroyView stops the service, dismisses the popup and cancels a running request.
 */
package com.valbero.apa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelrolio.adapter.PropertyAdapter;
import com.valbero.apa.APA;
import com.valbero.apa.R;
import com.valbero.apa.callbacks.IItemHandler;
import com.valbero.apa.helper.RecyclerOnScrollListener;
import com.valbero.background.HTTPBackgroundTask;
import com.valbero.common.Item;
import com.valbero.services.LocationService;

import java.util.Vector;

public class NearestProperty extends ParentFragment implements IItemHandler{

	private RecyclerView mRecyclerView;
	private PropertyAdapter mAdapter=null;
	private APA apa=null;
	private View footer=null;
	private int cPage=1;
	private View layout=null; 
	/**
	 * The newest request, kept so cancelRequest can stop it when the view goes away.
	 */
	private HTTPBackgroundTask task=null;
	
	
	
    /**
     * Created with each service start and sent inside the intent, so results come back to this
     * fragment.
     */
    private MyLocationReceiver receiver=null;
    /**
     * The intent used to start the service, reused by stopLocationService.
     */
    private Intent intent=null;
	
	/**
	 * The location popup; it is null once closeDialog has run.
	 */
	private Dialog dialog=null;
	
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
    	// Each view creation starts a location lookup, and onDestroyView stops it.
    	startLocationService();
    	layout=inflater.inflate(R.layout.nearest_layout, container, false);
        return layout;
    }
        

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The popup is non-cancelable, so it stays up until its button, a location result or
		// onDestroyView closes it.
		showLocationPopup(getString(R.string.pwlfyl));
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(apa);
		
		mRecyclerView=(RecyclerView)layout.findViewById(R.id.vid_list);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		
		// Only the page number is recorded; nothing in this listener requests another page.
		mRecyclerView.setOnScrollListener(new RecyclerOnScrollListener(layoutManager) {
			     	  @Override
			     	  public void onLoadMoreData(int currentPage) {
				     		 	cPage=currentPage;
			     	  }
						 		 	 });
						  
		mAdapter = new PropertyAdapter(apa,  apa.getPropertyValue("LOAD_IMG"));
        mRecyclerView.setAdapter(mAdapter);
        footer=View.inflate(apa, R.layout.footer, null);
        footer.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		stopLocationService();
		closeDialog();
		cancelRequest();
		super.onDestroyView();
	}

	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onFinish(Object results, int requestType) {
		
		switch(requestType)
		{
			// Request 1 is the one getNearestProperty starts. The first element is removed, and a
			// null result or one with no rows left shows the vid_txt message instead.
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
					
					
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			
				return;
			// Appends a page: the first element's total_pages goes into the list tag, such as
			// "currentPage : 2totalPages : 5", and the remaining rows go after the current ones.
			case 2:
			try{
				footer.setVisibility(View.GONE);
				
				if(results==null)return;
				
				Vector<Item> cContain=(Vector<Item>)results;
				
				if(cContain==null || cContain.size()<=0)return;
				
				Item returnItem=cContain.remove(0);
				
				getView().findViewById(R.id.vid_list).setTag("currentPage : "+cPage+"totalPages : "+returnItem.getAttribute("total_pages"));
				
				if(cContain.size()==0)return;
				
				Vector<Item> oldCContain=mAdapter.getItems();
				oldCContain.addAll(cContain);
				
				mAdapter.setItems(oldCContain);
				mAdapter.notifyDataSetChanged();
			} catch(Exception ex){
				ex.printStackTrace();
			}
			return;
		}
			
	}

	@Override
	public void onError(String errorCode, int requestType) {
		// The error code is shown as the toast text, and the loading indicators are hidden.
		apa.showToast(errorCode);
		getView().findViewById(R.id.vid_pbar).setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
	}
	
	private void cancelRequest()
	{
		// Only a running task is cancelled, and its thread may be interrupted.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING){
			task.cancel(true);
			task=null;
	    }
	}
	
	
	@Override
	public void onFragmentChildClick(View view) {
		// The tapped row view's adapter position indexes the adapter's item list.
		int itemPosition=mRecyclerView.getChildPosition(view);
		Item item = mAdapter.getItems().get(itemPosition);
		apa.showDetailPage(item);
		super.onFragmentChildClick(view);
	}	
	
	

	/******************** nearest property related **********************************/	
	     
	    private void startLocationService()
	    {
	    	// With a null Handler, onReceiveResult runs on whichever thread sends the result, so
	    	// the receiver posts its work to the UI thread.
	    	receiver=new MyLocationReceiver(null);
			intent=new Intent(apa,LocationService.class);
			// The receiver travels in the "receiver" extra of the start intent.
			intent.putExtra("receiver",receiver);
			apa.startService(intent);
	    }
	    
	    private void stopLocationService()
	    {
	    	// If no start intent was kept, a fresh intent naming the same service class still
	    	// stops it, because stopService identifies the service by its component.
	    	if(intent==null)
	    	{
	    		intent=new Intent(apa,LocationService.class);	
	    	}
	    	apa.stopService(intent);
	    }
			 
	    private void getNearestProperty(String latitude,String longitude)
		{
			String userid=apa.getFromStore("userid");
			String url=apa.getPropertyValue("NEAREST_PROPERTY");
			// Each placeholder is replaced in turn; latitude "12.5" fills (LATITUDE), and the
			// stored userid fills (UID).
			url=url.replace("(UID)", userid).replace("(LATITUDE)", latitude).replace("(LONGITUDE)", longitude);
			
			// Old rows are cleared even when the view is gone, but the request below is made only
			// while the view exists.
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			
			if(getView()!=null)
			{
				getView().findViewById(R.id.vid_pbar).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.vid_txt).setVisibility(View.GONE);
			
				task=new HTTPBackgroundTask(this, getActivity(),1,1);
				task.execute(new String[]{url});
				
				// The popup is closed and the service stopped only on this branch, once a request
				// is under way.
				closeDialog();
				stopLocationService();
			}
		}
	    
	    /******************** location popup related ********************/
	    
	    private void showLocationPopup(String message)
	    {
	    	// Each call builds a new dialog and replaces the field, so closeDialog dismisses only
	    	// the latest one.
	    	dialog = new Dialog(apa);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			// Back presses and outside taps do not dismiss it.
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.location_dialog);	
			TextView txt = (TextView) dialog.findViewById(R.id.message);
			txt.setText(message);	 
			
			dialog.findViewById(R.id.dialogButton).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Lets the user leave the wait. The field still holds the dismissed dialog
					// until closeDialog clears it.
					dialog.dismiss();
					stopLocationService();
				}});
			
			dialog.show();
			
	    }
	    
	    private void closeDialog()
	    {
	    	// Can run more than once: getNearestProperty and onDestroyView both call it, and the
	    	// null reset turns a later call into a no-op.
	    	if(dialog!=null)
	    	{
	    		dialog.dismiss();
	    	}
	    	dialog=null;
	    }
	    
	    // Receives location results from LocationService and forwards them to the UI thread
	    public class MyLocationReceiver extends ResultReceiver{
	        public MyLocationReceiver(Handler handler) {
	            super(handler);
	        }

	        @Override
	        protected void onReceiveResult(int resultCode, Bundle resultData) {
	            // 100 carries latitude and longitude strings. 200 means no location: its message is
	            // shown, and no request is made.
	            if (resultCode == 100) {	                

	            	 String latitude = resultData.getString("latitude");
	                 String longitude = resultData.getString("longitude");
			         
	                 // The coordinates are handed to the UI thread, where getNearestProperty
	                 // touches views and the adapter.
	                 apa.runOnUiThread(new UpdateLocation(latitude,longitude));
	                	
	            } else if(resultCode == 200){
	            	apa.runOnUiThread(new Runnable() {
	            		@Override
	            		public void run() {
	            			apa.showToast(R.string.lupcycos);
	            		}
	            	});
	            }
	        }
	    }
	    
	    /**
	     * Holds one pair of coordinates and, when run, starts the nearest-items request with them;
	     * it is created on the receiver's thread and run on the UI thread.
	     */
	    class UpdateLocation implements Runnable {
	    	 String latitude="",longitude="";
	    	    
	    	    public UpdateLocation(String latitude,String longitude) {
	    	        this.latitude = latitude;
	    	        this.longitude = longitude;
	    	    }

	    	    @Override
	    	    public void run() {
	    	    	getNearestProperty(latitude,longitude);
	    	    }
	    	}

}
