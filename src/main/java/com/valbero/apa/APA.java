package com.valbero.apa;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valbero.apa.callbacks.IItemHandler;
import com.valbero.apa.controls.ButtonsToggle;
import com.valbero.apa.fragments.Detail;
import com.valbero.apa.fragments.Home;
import com.valbero.apa.fragments.NavigationDrawerFragment;
import com.valbero.apa.fragments.NearestProperty;
import com.valbero.apa.fragments.ParentFragment;
import com.valbero.background.HTTPTask;
import com.valbero.common.Item;
import com.valbero.services.LocationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class APA extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener,IItemHandler,Home.HomeFragmentListener {

	private NavigationDrawerFragment mNavigationDrawerFragment;

	private Fragment current;
	private FragmentManager manager = null;
	private Fragment previous = null;
	private Home home = null;
	private Detail detailPage = null;
	
	/**
	 * Properties to load settings. 
	 */
	private Properties properties = null; 
	private Dialog dialog = null;
	private NearestProperty nearest = null;
	private ActionBar actionBar = null;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		setContentView(R.layout.apa);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
				R.id.navigation_drawer);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

		getSupportActionBar().getThemedContext();
		
		manager = getSupportFragmentManager();
		loadProperties();
		
		home = new Home();
		home.setListener(this);
		FragmentTransaction transaction = manager.beginTransaction();

		transaction.add(R.id.container, home, "home");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
		
		current = home;
		String noty = getFromStore("noty_e_d");
		if(noty.equalsIgnoreCase("1") || noty.equalsIgnoreCase(""))
			checkAlarm();
	}
	/* (non-Javadoc)
	 * @see com.valbero.apa.fragments.NavigationDrawerFragment.NavigationDrawerCallbacks#onNavigationDrawerItemSelected(int)
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		String userid = getFromStore("userid");
		if(userid.length()==0){
			showAlertPopup(getString(R.string.pleaselog));
		}else{
			switch(position){
			case 0:
			{
				String url = getPropertyValue("WEEK_PROPERTY").replace("(UID)", userid);
				HTTPTask task = new HTTPTask(this,this);
				task.userRequest(getString(R.string.pleasewait),1,url);
			}
			break;
			case 1:
			{
				String url = getPropertyValue("MONTH_PROPERT").replace("(UID)", userid);
				HTTPTask task = new HTTPTask(this,this);
				task.userRequest(getString(R.string.pleasewait), 1,url);
			}
			break;
			case 2:
				if (nearest == null)
					nearest = new NearestProperty();
				switchFragments(nearest,"nearest",null);
				break;
			}
		}
	}

	public void onSectionAttached(int number) {
		switch (number) {
		}
	}
	
	@Override
	protected void onStart() {
		addToStore("inactivity", "yes");
		
		super.onStart();
	}
	
	public void restoreActionBar() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean bool = false;
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.apa, menu);
			restoreActionBar();
			bool = true;
		}else{
			bool = super.onCreateOptionsMenu(menu);
		}
		return bool;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mitem = menu.findItem(R.id.login_item);
		if(mitem != null){
			String userid = getFromStore("userid");
			if(userid.length() == 0){
				mitem = menu.findItem(R.id.login_item);
		    	mitem.setVisible(true);
		    	mitem = menu.findItem(R.id.logout_item);
		    	mitem.setVisible(false);
		  	}else{
		    	menu.findItem(R.id.login_item).setVisible(false);
		    	mitem = menu.findItem(R.id.logout_item);
		    	mitem.setVisible(true);
		  	}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id){
			case R.id.login_item:{
					showLoginDialog();
			}
			break;
			
			case R.id.notify_item:{
				showNotyDialog();
			}
			break;
			
			case R.id.logout_item:
			{
				addToStore("userid", "");
				supportInvalidateOptionsMenu();
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	public String getFromStore(String key){
		String res = null;
		SharedPreferences pref = getSharedPreferences("APA", Context.MODE_PRIVATE);
		res = pref.getString(key, "");
		return res;
	}

	public Properties getProperties(){
		return properties;
	}
	
	public String getPropertyValue(String key){
		return properties.getProperty(key);
	}
	
	public void showToast(int data){
		Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
	}
	
	public void showToast(String data){
		Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
	}
	
	
	public void addToStore(String key,String value){
		SharedPreferences mPrefs = getSharedPreferences("APA", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mPrefs.edit();
		mEditor.putString(key, value);
		mEditor.commit();
	}
	
	private void loadProperties(){
		try {
			InputStream raw = getResources().openRawResource(R.raw.settings);
			properties = new Properties();
			properties.load(raw);
			raw.close();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public FragmentManager getFragManager(){
		return manager;
	}
	@Override
	public void onClick(View v) {
		String userid = getFromStore("userid");
		if(userid.length()==0){
			showAlertPopup(getString(R.string.pleaselog));
		}else{
			switch(v.getId()){
			case R.id.phone:
				String data = ((TextView)v).getText().toString();
				data = data.trim();
				if(data.length()>0){
					makeCall(data);
				}
				break;
			case R.id.email_id:
				data = ((TextView)v).getText().toString();
				data = data.trim();
				if(data.length()>0){
					sendEmail(data);
				}
				break;
			case R.id.temp_list_row:
				((ParentFragment) current).onFragmentChildClick(v);
				break;
			}
		}
	}
	
	private void switchFragments(Fragment frag,String tag,View v){
		FragmentTransaction trans = manager.beginTransaction();
		boolean isChanged = true;
		if(frag.isAdded() && frag.isVisible()){
			isChanged = false;
		}else if(frag.isAdded() && frag.isHidden()){
			if(current instanceof Detail){
				trans.remove(current);
			}else
				trans.hide(current);
			trans.show(frag);
		}else if(!frag.isAdded()){
			if(current instanceof Detail){
				trans.remove(current);
			}else
				trans.hide(current);
			trans.add(R.id.container, frag, tag);
			trans.show(frag);
		}
		if(isChanged){
			trans.commit();
			current = frag;
		}
	}
	
	public NavigationDrawerFragment getNavigationDrawerFragment(){
		return mNavigationDrawerFragment;
	}
	
	@Override
	public Resources getResources() {
	    return new ResourceFix(super.getResources());
	}

	private class ResourceFix extends Resources {

	    private int targetId = 0;
	    
	    ResourceFix(Resources resources) {
	     super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
	     targetId = Resources.getSystem().getIdentifier(
	       "split_action_bar_is_narrow", "bool", "android");
	     
	    }

	    @Override
	    public boolean getBoolean(int id) throws NotFoundException {
	     return targetId == id || super.getBoolean(id);
	   }
	   
	}
	
	public void showDetailPage(Item items){
		if(detailPage != null && detailPage.isVisible()){
			detailPage.showDetails(items);
		}else{
			previous = current;
			if(detailPage == null)
				detailPage = new Detail();
			Bundle bundle = new Bundle();
			bundle.putSerializable("item", items);
			detailPage.setArguments(bundle);
			switchFragments(detailPage,"detailPage",null);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	private void showAlertPopup(String message) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // transparent window
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.custom_dialog);
		
		TextView txt = (TextView) dialog.findViewById(R.id.message);
		txt.setText(message);
		View dialogButton = dialog.findViewById(R.id.dialogButton);
		// if button is clicked, close the custom dialog
		
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog != null)
					dialog.dismiss();
			}
		});
		dialog.show();
	}
	@Override
	public void onFinish(Object results, int requestType) {
		
		JSONObject jsonObject = null;
		switch(requestType){
		
			case 1:
				if(results != null){
					try {
						String response = results.toString();
						jsonObject = new JSONObject(response);
						Item items = new Item("");
						String tempKey = null;
						String tempValue = null;
						Object object = jsonObject.get("property_details");
						if(object != null){
							if(object instanceof JSONObject){
								jsonObject = jsonObject.getJSONObject("property_details");
							}else if(object instanceof JSONArray){
								showToast(R.string.npf);
								return;
							}
						}
						Iterator<String> keys = jsonObject.keys();
						while( keys.hasNext() ){
							tempKey = keys.next();
							tempValue = ""+jsonObject.opt(tempKey);
							items.setAttribute(tempKey, tempValue);
						}
						showDetailPage(items);
					} catch (Exception e) {
						e.printStackTrace();
						onError(e.toString(), requestType);
					}
				}
				break;
				
				case 2:
					try {
						if(results != null){
							jsonObject = new JSONObject(results.toString());
							String status = jsonObject.optString("status");
							if(status.equalsIgnoreCase("0")){
								showToast(jsonObject.getString("statusdescription"));
								JSONArray array = jsonObject.getJSONArray("user_details");
								jsonObject = array.getJSONObject(0);
								String userId = jsonObject.optString("user_id");
								addToStore("userid", userId);
								addToStore("username", jsonObject.optString("username"));
								addToStore("email", jsonObject.optString("email"));
								supportInvalidateOptionsMenu();
							}else
								showToast(jsonObject.getString("statusdescription"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						onError(e.toString(), requestType);
					}
					break;
					
					case 3:{
						try {
							if(results != null){
								jsonObject = new JSONObject(results.toString());
								String status = jsonObject.optString("status");
								if(status.equalsIgnoreCase("0")){
									showToast(jsonObject.getString("statusdescription"));
									jsonObject = jsonObject.getJSONObject("user_details");
									String userId = jsonObject.optString("user_id");
									addToStore("userid", userId);
									addToStore("username", jsonObject.optString("username"));
									addToStore("email", jsonObject.optString("email"));
									supportInvalidateOptionsMenu();
								}else
									showToast(jsonObject.getString("statusdescription"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							onError(e.toString(), requestType);
						}
					}
					break;
		}
	}
	
	@Override
	public void onError(String code, int requestType) {
		Toast.makeText(this, code, Toast.LENGTH_SHORT).show();
		
		closeDialog();
	}
	
	@Override
	protected void onDestroy() {
		closeDialog();
		addToStore("inactivity", "no");
		super.onDestroy();
	}
	
	private void closeDialog(){
		if(dialog != null)
			dialog.dismiss();
	dialog = null;
	}
	
	private void checkAlarm() {
		Intent i = new Intent(this, LocationService.class);
	    i.setAction(getPackageName() + ".myservice");
	    boolean alarmUp = (PendingIntent.getService(this, 215, i, PendingIntent.FLAG_NO_CREATE) != null);
	    if (!alarmUp) {
	      // No instance of the alarm, start it with a pending intent
	      scheduleTracking();
	    }
	}
	
	private void scheduleTracking() {
	    // create a service pending intent
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(System.currentTimeMillis());
	    cal.add(Calendar.MINUTE, 15);
	    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(this, LocationService.class);
	    i.setAction(getPackageName() + ".myservice");
	    PendingIntent pIntent = PendingIntent.getService(this, 215, i, PendingIntent.FLAG_UPDATE_CURRENT);

	    // schedule repeating wake-up alarm
	    mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
	  }
	
	private void stopPingAlarm() {
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, LocationService.class);
        i.setAction(getPackageName() + ".myservice");
        PendingIntent pIntent = PendingIntent.getService(this,
                215, i, PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.cancel(pIntent);
        // So that checkAlarm no longer finds it.
        pIntent.cancel();
    }
	
	private void showLoginDialog(){
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // transparent window
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.login);
		
		dialog.findViewById(R.id.tvLoginSubmit).setOnClickListener(onclick);
		dialog.findViewById(R.id.tvLoginCancel).setOnClickListener(onclick);
		dialog.findViewById(R.id.tvRegistration).setOnClickListener(onclick);
		dialog.show();
	}
	private void showRegistrationDialog(){
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // transparent window
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.registration);
		
		dialog.findViewById(R.id.tvRegisterSubmit).setOnClickListener(onclick);
		dialog.findViewById(R.id.tvRegisterCancel).setOnClickListener(onclick);
		dialog.show();
	}
	
	View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvLoginSubmit:
				makeLoginRequest();
				break;
			case R.id.tvLoginCancel:
				closeDialog();
				break;
			case R.id.tvRegistration:
				closeDialog();
				showRegistrationDialog();
				break;
			case R.id.tvRegisterSubmit:
				makeRegistrationRequest();
				break;
			case R.id.tvRegisterCancel:
				closeDialog();
				break;
			default:
				break;
			}
		}
	};
	private void makeLoginRequest(){
		String data = ((EditText) dialog.findViewById(R.id.login_edit_email)).getText().toString();
		if (data.length() == 0) {
			showAlertPopup(getString(R.string.peyeid));
		} else if (!emailValidation(data)) {
			showAlertPopup(getString(R.string.peavei));
		} else {
			String loginId = data;
			data = ((EditText) dialog.findViewById(R.id.login_edit_password)).getText().toString();
			if (data.length() == 0) {
				showAlertPopup(getString(R.string.pep));
			} else {
				closeDialog();
				data = getPropertyValue("LOGIN").replace("(LOGINID)", Uri.encode(loginId)).replace("(PWD)", Uri.encode(data));
				HTTPTask task = new HTTPTask(this, this);
				task.userRequest(getString(R.string.pleasewait), 2, data);
			}
		}
	}
	private void makeRegistrationRequest(){
		String data = ((EditText) dialog.findViewById(R.id.edit_username)).getText().toString();
		if(data.length()==0){
			showAlertPopup(getString(R.string.peu));
		}else{
			String username = data;
			data = ((EditText) dialog.findViewById(R.id.edit_password)).getText().toString();
			if(data.length()==0){
				showAlertPopup(getString(R.string.pep));
			}else{
				String pwd = data;
				data = ((EditText) dialog.findViewById(R.id.edit_name)).getText().toString();
				if(data.length() == 0){
					showAlertPopup(getString(R.string.peyn));
				}else{
					String name = data;
					data = ((EditText) dialog.findViewById(R.id.edit_emailid)).getText().toString();
					if(data.length() == 0){
						showAlertPopup(getString(R.string.peyeid));
					}else if(!emailValidation(data)){
						showAlertPopup(getString(R.string.peavei));
					}else{
						String emailId = data;
						data = ((EditText) dialog.findViewById(R.id.edit_phone_number)).getText().toString();
						if(data.length() == 0){
							showAlertPopup(getString(R.string.peymn));
						}else{
							String phNum = data;
							data = ((EditText) dialog.findViewById(R.id.edit_city)).getText().toString();
							if(data.length() == 0){
								showAlertPopup(getString(R.string.pec));
							}else{
								String city = data;
								data = ((EditText) dialog.findViewById(R.id.edit_zipcode)).getText().toString();
								if(data.length() == 0){
									showAlertPopup(getString(R.string.pezc));
								}else{
									closeDialog();
									String zipcode = data;
									data = getPropertyValue("REGISTER").replace("(EMAIL)", Uri.encode(emailId)).replace("(UNAME)", Uri.encode(username)).
											replace("(LNAME)", Uri.encode(name)).replace("(PHNO)", Uri.encode(phNum)).replace("(PWD)", Uri.encode(pwd))
											.replace("(CITY)", Uri.encode(city)).replace("(ZIPCODE)", Uri.encode(zipcode)).replace("(LATITUDE)", "").replace("(LONGITUDE)", "");
									HTTPTask task = new HTTPTask(this,this);
									task.userRequest(getString(R.string.pleasewait), 3, data);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
     * validates given string as an email id based on different validation
     * conditions.
     * 
     * @param email
     * @return true if success else false
     */
    public boolean emailValidation(String email) {
        if (email == null || email.length() == 0)
            return false;

        else if (email.indexOf("@") == -1)
            return false;
        else if (!(email.indexOf(" ") == -1))
            return false;
        else {
            int emailLenght = email.length();
            int atPosition = email.indexOf("@");

            String front = email.substring(0, atPosition);
            String back = email.substring(atPosition + 1, emailLenght);

            if (front.length() == 0 || back.length() == 0)
                return false;
            else {

                if (email.charAt(atPosition - 1) == '.')
                    return false;

                else if (email.charAt(atPosition + 1) == '.')
                    return false;

                else {
                    if (back.indexOf(".") != -1) {
                        char tempCh = '\u0000';

                        for (int i = 0; i < back.length(); i++) {
                            char ch = back.charAt(i);

                            if (ch == '.' && ch == tempCh)
                                return false;

                            tempCh = ch;

                        }
                        // end for

                        if (back.indexOf("@") != -1)
                            return false;

                        else {
                            int position = -1;
                            int lastPos = 0;

                            while (!((position = back
                                    .indexOf(".", position + 1)) == -1)) {

                                lastPos = position;

                            }

                            // value to get prefix string.
                            back = back.substring(lastPos + 1);

                            if (back.length() > 1 && back.length() < 6) {

                                tempCh = '\u0000';

                                for (int i = 0; i < front.length(); i++) {

                                    char ch = front.charAt(i);

                                    if (!((ch >= '0' && ch <= '9')
                                            || (ch >= 'A' && ch <= 'Z')
                                            || (ch >= 'a' && ch <= 'z')
                                            || ch == '.' || ch == '-' || ch == '_'))
                                        return false;

                                    if (ch == '.' && ch == tempCh)
                                        return false;

                                    tempCh = ch;

                                }
                                // end for

                            } else
                                return false;
                        }

                    } else
                        return false;

                }
            }
        }

        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && detailPage != null && detailPage.isVisible()) {
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(detailPage);
            trans.show(previous);
            trans.commit();
            current = previous;
        }else if(keyCode == KeyEvent.KEYCODE_BACK && this.nearest != null && this.nearest.isVisible()){
        	FragmentTransaction trans = manager.beginTransaction();
            trans.remove(nearest);
            trans.show(home);
            trans.commit();
            current = home;
            previous = null;
        }else{
        	return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	try {
    		if (intent != null) {
    			String from = intent.getStringExtra("from");
    			if (from != null) {
    				if (from.equalsIgnoreCase("notification")) {
    					HashMap<String, String> notyItem = (HashMap<String, String>) intent.getSerializableExtra("notyitem");
    					Item items = new Item("");
    					if (notyItem != null) {
    						for (String tem : notyItem.keySet()) {
    							items.setAttribute(tem, notyItem.get(tem));
    						}
    					}
    					showDetailPage(items);
    				}
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	@Override
	public void onFragmentAttached() {
		try{
			Intent intent =  getIntent();
			if (intent != null) {
				String from = intent.getStringExtra("from");
				if (from != null) {
					if (from.equalsIgnoreCase("notification")) {
						HashMap<String, String> notyItem = (HashMap<String, String>) getIntent().getSerializableExtra("notyitem");
						Item items = new Item("");
						if (notyItem != null) {
							for (String tem : notyItem.keySet()) {
								items.setAttribute(tem, notyItem.get(tem));
							}
						}
						showDetailPage(items);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			}
	}
	
	 private void makeCall(String number) {
		 Intent intent =  new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		 startActivityForResult(intent, 100);
	}
	 private void sendEmail(String data){
		 String[] ids = {data};
		 Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, ids);
			startActivityForResult(emailIntent, 200);
	 }
	 
		private void showNotyDialog(){
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // transparent window
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.notyenabledisable);
			ButtonsToggle toggle = (ButtonsToggle) dialog.findViewById(R.id.bt_enable_disable);
			
			String noty = getFromStore("noty_e_d");
			if(noty.equalsIgnoreCase("1") || noty.equalsIgnoreCase("")){
				toggle.setEnable();
			}else{
				toggle.setDisable();
			}
			toggle.setOnCheckedChangeListener(new ButtonsToggle.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(ButtonsToggle button, boolean isChecked) {
					if(isChecked){
						addToStore("noty_e_d","1");
						checkAlarm();
					}else{
						addToStore("noty_e_d","0");
						stopPingAlarm();
					}
					closeDialog();
				}
			});
			dialog.show();
		}
}
