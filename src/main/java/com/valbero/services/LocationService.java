/*
 * Tracks device location while started and reports each fix as latitude and longitude strings
 * through a ResultReceiver passed in the start intent. onStartCommand records that receiver and
 * whether the start used the package's ".myservice" action, then registers one listener on each of
 * the GPS and network providers. Each fix is handled on the handler's thread, and in request mode
 * it also starts an HTTP fetch built from a raw settings template. The IItemHandler callbacks post
 * a notification from the first returned item and stop the service. mListeners is shared between
 * start and destroy and is guarded by synchronized methods.
 */
package com.valbero.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.valbero.apa.PromoteActivity;
import com.valbero.apa.R;
import com.valbero.apa.callbacks.IItemHandler;
import com.valbero.background.HTTPBackgroundTask;
import com.valbero.common.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class LocationService extends Service implements IItemHandler{
	private Set<String> mTrackedProviders;
	private List<LocationTrackingListener> mListeners;
	ResultReceiver receiver;
	private int code = 100;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the service, which
	 * for an Android service is the main thread, so posted runnables run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Only set to true, never back to false in this class, so once a ".myservice" start arrives
	 * every later fix also triggers a fetch.
	 */
	private boolean isRequest = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent returns 0, the value of START_STICKY_COMPATIBILITY, without touching the
		// listeners.
		int result = 0;
		if(intent==null)
			return result;
		String lAction = intent.getAction();
		
		if (lAction != null && lAction.equalsIgnoreCase(getPackageName() + ".myservice"))
		{
			isRequest = true;
		}
		// Replaced on every start, and null when the extra is absent, in which case fixes are
		// still tracked but not reported.
		receiver    = intent.getParcelableExtra("receiver");
		initLocationListeners();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopListeners();
	}

	protected synchronized void stopListeners() {
		final LocationManager lm = getLocationManager();

		if (mListeners != null) {
			for (LocationTrackingListener l : mListeners) {
				lm.removeUpdates(l);
			}

			mListeners.clear();
		}

		// Nulling after clearing makes a second call, such as onDestroy after a restart, a
		// harmless no-op.
		mListeners = null;
	}
	
	private LocationManager getLocationManager() {
		return (LocationManager) 
				getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Return the current set of tracked location providers.
	 */
	private Set<String> getTrackedProviders() {
		// Only GPS and network are tracked, so any other provider returned by getAllProviders,
		// such as passive, gets no listener.
		final Set<String> trackedProviders = new HashSet<String>();
		trackedProviders.add(LocationManager.GPS_PROVIDER);
		trackedProviders.add(LocationManager.NETWORK_PROVIDER);
		return trackedProviders;
	}

	private synchronized void initLocationListeners() {
		final LocationManager lm = getLocationManager();
		mTrackedProviders = getTrackedProviders();
		// A start while running replaces the listeners of the start before.
		stopListeners();

		final List<String> providers = lm.getAllProviders();

		mListeners = new ArrayList<LocationTrackingListener>(providers.size());

		for (String name : providers) {
			if (mTrackedProviders.contains(name)) {
				LocationTrackingListener l = new LocationTrackingListener();

				// minTime is in milliseconds and minDistance in metres, so updates come almost as
				// often as the provider produces them.
				lm.requestLocationUpdates(
						name, 
						15, // minTime
						1,	 // minDistance
						l
						);

				mListeners.add(l);
			}
		}
	}
	
	private class LocationTrackingListener implements LocationListener {
		public void onLocationChanged(Location location) {
			if (location != null) {
				getAddressAndGeoCode(location);
			}
		}

		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, 
				int status, Bundle extras) {}
	}
	
	/**
	 * The spawned thread only posts back to the handler, so building the bundle, starting the
	 * fetch and sending all run on the handler's thread. Coordinates become strings by
	 * concatenation, so 12.5 becomes "12.5".
	 */
	private void getAddressAndGeoCode(final Location aLocation) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putString("latitude", aLocation.getLatitude()+"");
						bundle.putString("longitude", aLocation.getLongitude()+"");
						if(isRequest)
							getData(aLocation.getLatitude()+"",aLocation.getLongitude()+"");
						if(receiver != null)
							receiver.send(code, bundle);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Fills the NOTIFICATIONS template from settings. For example, with userid "u1", a latitude of
	 * "12.5" and a longitude of "77.6", "(UID)/(LAT)/(LONG)" becomes "u1/12.5/77.6". A missing
	 * userid leaves an empty segment.
	 */
	private void getData(String lattitude, String longitude){
		Properties settings = new Properties();
		try {
			settings.load(getResources().openRawResource(R.raw.settings));
		} catch (IOException e) {
			e.printStackTrace();
		}
		String aUrl  = settings.getProperty("NOTIFICATIONS");
		aUrl = aUrl.replace("(UID)",getFromStore("userid"));
		aUrl = aUrl.replace("(LAT)",lattitude);
		aUrl = aUrl.replace("(LONG)",longitude);
		
		HTTPBackgroundTask aBTask = new HTTPBackgroundTask(LocationService.this, this, 7,1);
		aBTask.execute(aUrl);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onFinish(Object result, int requestType) {
		try{
			Vector<Item> data = (Vector<Item>) result;
			if(data != null && data.size()>0){
				generateNotifications(LocationService.this,data.get(0));
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}finally{
			stopSelf();
		}
	}

	@Override
	public void onError(String errorMsg, int requestType) {
		stopSelf();
	}
	
	public String getFromStore(String aKey){
		// A missing key returns an empty string, not null.
		SharedPreferences preferences = getSharedPreferences("APA", Context.MODE_PRIVATE);
		return preferences.getString(aKey, "");
	}
	
	private void generateNotifications(Context aContext, Item aitem) {
		try{
			NotificationManager lNotificationManager;
			lNotificationManager = (NotificationManager) aContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			NotificationCompat.Builder lmBuilder = new NotificationCompat.Builder(aContext)
					.setContentText(aitem.getAttribute("propertyname"))
					.setContentTitle("DPA")
					.setSmallIcon(R.drawable.ic_logo)
					.setNumber(0);
			
			lmBuilder.setContentText(aitem.getAttribute("propertyname"))
					.setNumber(0);
			
			Intent lReStartIntent = new Intent(aContext, PromoteActivity.class);
			// Item extends Hashtable, which is Serializable, so the item travels as a Serializable
			// extra.
			lReStartIntent.putExtra("notyitem", aitem);
			lReStartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

			TaskStackBuilder lStackBuilder = TaskStackBuilder.create(aContext);
			lStackBuilder.addNextIntent(lReStartIntent);
			
			// With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent keeps its
			// identity but takes the newest item's extras.
			PendingIntent lResultPendingIntent = PendingIntent.getActivity(aContext,0, lReStartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			lmBuilder.setAutoCancel(true);
			lmBuilder.setContentIntent(lResultPendingIntent);

			Notification lNotification = lmBuilder.build();
			lNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			// The fixed id 0 makes each new notification replace the previous one instead of
			// adding another.
			lNotificationManager.notify(0,lmBuilder.build());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
