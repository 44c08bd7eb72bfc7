/*
 * A FrameLayout that rotates ads from a Vector of Items inside a hidden WebView, with a small
 * centered ProgressBar shown while a page loads. setItems stores the list and renders the first
 * item, which showAds turns into HTML from a text or image template, escapes, percent-encodes and
 * hands to loadData. When the page reports 100% progress the WebView is shown with a fade-in, and
 * the first fade-in to end starts a Handler loop that, every 10 seconds, hides the view, advances
 * the index modulo the list size and shows the next item. Tapped links are intercepted, matched
 * against item attribute values, and the matching item goes to the OnChildClickListener. onDestroy
 * sets the flag that stops the loop from posting itself again.
 */
package com.valbero.apa.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.valbero.apa.APA;
import com.valbero.common.Item;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsControl extends FrameLayout {
	
	/**
	 * Also cast to APA in showAds to read the ADS_IMG base, so the control must be created with
	 * that activity as its context.
	 */
	private Context mContext = null;
	
	/**
	 * Position in results of the ad on screen; the rotation task increments it and wraps it with
	 * the list size.
	 */
	protected int index = 0;
	private Handler mHandler = new Handler();
	protected boolean bDeInit = false;
	/**
	 * The rotation task; it is built only when results holds more than one item.
	 */
	private Runnable mUpdateTimeTask = null;
	/**
	 * Read by the rotation task before it reposts itself; onDestroy sets it.
	 */
	private boolean stopThread = false;
	private WebView webView = null;
	private ProgressBar bar = null;
	/**
	 * $(image) and $(link) are replaced with escaped values in showAds.
	 */
	private String imageHTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body style=\"padding:0px; margin:0px;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td style=\"display:block; padding:0px; margin:0px; text-align:center; \"><a href=\"$(link)\"><img src=\"$(image)\" border=\"0\" /></a></td></tr></table></body></html>";
	/**
	 * $(text) and $(link) are replaced with the escaped link text and ad url.
	 */
	private String textHTML = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body style=\"padding:0px; margin:0px;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td style=\"display:block; padding:0px; margin:0px;\"><a href=\"$(link)\">$(text)</a></td></tr></table></body></html>"; 
	
	/**
	 * Items to rotate; they are also searched for the link a user taps.
	 */
	private Vector<Item> results = null;
	
	private GestureDetector gestureDetector;

	/**
	 * Only the first fade-in to end may start rotation, because the rotation task then keeps
	 * reposting itself and each later ad brings its own fade-in.
	 */
	private boolean firstTime = true;

	private OnChildClickListener mOnChildClickListener = null;

	public AdsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		init();
		
	}	
	
	public AdsControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		init();
		
	}
	
	public AdsControl(Context context) {
		super(context);

		mContext = context;
		init();
		
	}	
	
	/**
	 * The WebView is added first and the spinner second, so the spinner is drawn above the hidden
	 * WebView until the first page finishes.
	 */
	public void init(){
		
		setBackgroundColor(Color.TRANSPARENT);
		
		gestureDetector = new GestureDetector(mContext, new GestureListener() );
		
		webView = new WebView(mContext);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new MyWebViewClient());
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Touches on the WebView go to the gesture detector first, then on to the WebView itself,
		// so a tapped link reaches shouldOverrideUrlLoading.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
		        gestureDetector.onTouchEvent(event);
		        return false;
			}
		});
		
		WebSettings settings = webView.getSettings();
		String userAgent = settings.getUserAgentString();
		URLEncoder.encode(userAgent);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		addView(webView, params);
		// Kept hidden until MyWebChromeClient sees progress reach 100.
		webView.setVisibility(View.GONE);
		
		bar = new ProgressBar(mContext, null,android.R.attr.progressBarStyleSmallInverse);
		bar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		addView(bar);
	}
	
	/**
	 * After this the rotation task no longer reposts itself once it next runs.
	 */
	public void onDestroy(){
		try{
			
			stopThread = true;
			mUpdateTimeTask = null;
			mHandler = null;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Alpha goes from 1 to 0 over 1000 ms, beginning 1000 ms after the animation starts.
	 */
	private Animation fadeOut(){
		Animation fadeOut = new AlphaAnimation(1, 0);
		  // (fast) 1 -> 0 (invisible)
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(1000);
		fadeOut.setDuration(1000);	
		
		return fadeOut;
	}
	
	/**
	 * Alpha goes from 0 to 1 over 1000 ms after a 100 ms delay; the shared listener starts
	 * rotation when the first one ends.
	 */
	private Animation fadeIn(){
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setStartOffset(100);
		fadeIn.setDuration(1000);

		fadeIn.setAnimationListener(listener);
		
		return fadeIn;
	}
	
	/**
	 * A type of "text", compared ignoring case, fills the text template from linktext and adurl;
	 * any other type fills the image template from the HREF attribute and an image url built from
	 * the property_image_details JSON array.
	 */
	private void showAds(Item item){
		
		String showHTML = "";
		
		if (item.getAttribute("type").equalsIgnoreCase("text")){
			showHTML = textHTML.replace("$(text)", escapeHtml(item.getAttribute("linktext")));
			showHTML = showHTML.replace("$(link)", escapeHtml(item.getAttribute("adurl")));
			webViewLoadData(showHTML, item);
		}
		else {
			String imageUri ="";
			Object img_details_obj = item.getAttribValue("property_image_details");
			try {
				JSONArray img_obj_array = new JSONArray(img_details_obj.toString());
				// Each entry overwrites imageUri, so the last one wins; with entries named a.jpg
				// then b.jpg the url is the ADS_IMG value followed by b.jpg.
				for (int j = 0; j < img_obj_array.length(); j++) {
					JSONObject img_obj = img_obj_array.getJSONObject(j);
					String image_name = img_obj.getString("image_name");
					// getString throws when image_id is absent, which ends the loop in the catch
					// below; rendering still goes ahead.
					img_obj.getString("image_id");
					imageUri = ((APA) mContext).getPropertyValue("ADS_IMG") + image_name;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			showHTML = imageHTML.replace("$(image)", escapeHtml(imageUri));
			showHTML = showHTML.replace("$(link)", escapeHtml(item.getAttribute("HREF")));
			
			webViewLoadData(showHTML, item);
					
		}
		
	}	

	/**
	 * & must be replaced first. For example, "a<b" becomes "a&lt;b", whereas escaping & last would
	 * turn it into "a&amp;lt;b". The value must not be null.
	 */
	private static String escapeHtml(String value){
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Copies the HTML with ', # and % rewritten as %27, %23 and %25, as loadData needs them; it
	 * decodes them again. For example, "50%" becomes "50%25".
	 */
	private void webViewLoadData(String html, Item item){
		
		StringBuilder buf = new StringBuilder(html.length());
	    for (char c : html.toCharArray()) {
	        switch (c) {
	        
	        case '\'':
	            buf.append("%27");
	            break;
	        case '#':
	            buf.append("%23");
	            break;
	        case '%':
	            buf.append("%25");
	            break;
	        default:
	            buf.append(c);
	            break;
	        }
	    }
		
		// The current load is stopped and the view, cache and content are cleared before the new
		// ad is loaded.
		webView.stopLoading();
		webView.clearView();
		webView.clearCache(true);
		webView.loadDataWithBaseURL(null, "", "text/html", "UTF-8",null); //Clear on Data
		// loadData turns the %27, %23 and %25 written above back into ', # and %; UTF-8 matches
		// the charset declared in both templates.
		webView.loadData(buf.toString(), "text/html", "UTF-8");		
		
	}
	
	/**
	 * Returning true for every url keeps the WebView on the ad page; the url is matched against
	 * the items and a matching item is passed to the listener with this control's id.
	 */
	private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try{
				Item item = getClickedItem(url);
				if(item != null)
					if(mOnChildClickListener != null) mOnChildClickListener.onChildClick(getId(), item); 
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
				
		 	return true;
		} 
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        	// The spinner appears only when progress equals exactly 10, so a jump from 5 to 20
        	// leaves its visibility as it was.
        	if(newProgress == 10) bar.setVisibility(View.VISIBLE);
        	
            if (newProgress == 100) {
            	bar.setVisibility(View.GONE);
    			webView.setVisibility(View.VISIBLE);
    			webView.setAnimation(fadeIn());
            }
            super.onProgressChanged(view, newProgress);
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            return super.onJsAlert(view, url, message, result);
        }   
    }	
	
	/**
	 * Passes a non-null item to the listener with this control's id and prints anything the
	 * listener throws.
	 */
	private void showDetail(Item item){		
		try{
			if(item != null){
					if(mOnChildClickListener != null)mOnChildClickListener.onChildClick(getId(), item); 
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Returns the first item with an attribute equal to the url; when none matches, null
	private Item getClickedItem(String url){
		Item item = null;
		
		if(results != null){
			
			// Items are checked in list order and the first whose attribute values contain the url
			// wins.
			for(int i = 0; i < results.size(); i++){
				
				item = results.get(i);
				
				Hashtable attribs = item.getAllAttributes();
				Enumeration keys = attribs.keys();
				String key, value;
				
				while(keys.hasMoreElements()) {
					key = keys.nextElement().toString();
					value = attribs.get(key).toString();
					
					// The match ignores case and covers every attribute, so a url equal to an
					// item's adurl or HREF value selects that item.
					if(value.equalsIgnoreCase(url)){
						return item;
					}
					
				}
				
			}
		}
		
		return null;
	}
	
	/**
	 * Each run hides the WebView with the fade-out, shows the spinner and renders the next item,
	 * then posts itself 10 seconds later unless stopThread is set; with three items the index goes
	 * 0, 1, 2, 0.
	 */
	private void initiateNextAd(){
		
		try{
			if(results.size() > 1){
				mUpdateTimeTask = new Runnable(){
		
					@Override
					public void run() {
						
						webView.setVisibility(View.INVISIBLE);
						webView.setAnimation(fadeOut());
						bar.setVisibility(View.VISIBLE);
						
						index++;
						// The modulo keeps the index inside the list, so the last item is followed
						// by the first.
						index = index % results.size();
						Item item = results.elementAt(index);
						showAds(item);
						
						if(!stopThread){
							mHandler.postDelayed(this, 10000);
						}
					}					
				};
			}
			mHandler.postDelayed(mUpdateTimeTask, 10000);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}	
	
    /**
     * Its return values are not used, because the WebView's touch listener always returns false
     * and the WebView still handles each touch.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

	    @Override
	    public boolean onDoubleTap(MotionEvent e) {

	        return true;
	    }
 
	    @Override
	    public boolean onDown(MotionEvent e) {
	            return true;
	    }
 
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	            return true; 
	    }
 
    }	
	
    /**
     * Only one listener is held; setting another replaces the previous one.
     */
    public void setOnChildClickListener(OnChildClickListener onRefreshListener)
    {
        mOnChildClickListener = onRefreshListener;
    }
    
    public interface OnChildClickListener
    {
        public void onChildClick(int id, Item item);
    }	
    
	public View getView(){
		return this;
	}
	
	/**
	 * The list must not be empty, since Vector.get(0) throws on an empty one; rotation starts
	 * later, when the first fade-in ends.
	 */
	public void setItems(Vector<Item> results) {
		
		this.results = results;		
		
		showAds(this.results.get(0));
	}   
    
    /**
     * Only onAnimationEnd does anything; the other two callbacks are empty.
     */
    Animation.AnimationListener listener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(firstTime){		
				firstTime = false;
				initiateNextAd();
			}
		}
    };
	
}
