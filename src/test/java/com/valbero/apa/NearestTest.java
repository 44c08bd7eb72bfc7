/*
 * Robolectric tests of the location-driven paths: the drawer's nearest-properties entry, the
 * notification switch with its alarm, and the alarm-started LocationService that posts a
 * notification. The helpers play the host's part. startServiceAndFix takes the service start the
 * app asked for, builds and starts it, then calls fix, which pushes a GPS location through the
 * shadow LocationManager. back sends a Back key straight to the activity. The expected names and
 * addresses depend on the coordinates each test supplies.
 */
package com.valbero.apa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.valbero.apa.controls.ButtonsToggle;
import com.valbero.services.LocationService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NearestTest extends AppTest {

	/**
	 * The shadow of this application records started and stopped services and started activities,
	 * and the tests consume those records in order.
	 */
	private Application app = RuntimeEnvironment.getApplication();

	/** The host's part: start the service that was asked for, then deliver a GPS fix. */
	private ServiceController<LocationService> startServiceAndFix(double latitude, double longitude) {
		// getNextStartedService takes the oldest start not yet read, so this must follow the app's
		// request and runs once per request.
		Intent start = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1; the alarm test later sends start id 2
		// to the same controller.
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
		// The fix comes only after create and startCommand, so any listener the service registers
		// on starting is already in place to receive it.
		fix(latitude, longitude);
		return service;
	}

	private void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	private static void back(APA apa) {
		// onKeyDown is called directly rather than dispatched, so only APA's own Back handling is
		// exercised.
		apa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Choosing the nearest entry before any location exists should show a waiting popup; the fix
	 * should then close it, fill the nearest list, stop the service, and let a row open its own
	 * detail.
	 */
	@Test
	public void aFixListsTheNearestPropertiesAndARowOpensItsOwnDetail() throws Exception {
		APA apa = launchAs("1");
		listOnShow(apa);
		((ListView) apa.findViewById(R.id.navigation_drawer)).performItemClick(null, 2, 2);
		// Tapping position 2 (id 2) is the third drawer entry; the popup may appear after the
		// click returns, hence the wait.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(apa.getString(R.string.pwlfyl), ((TextView) popup.findViewById(R.id.message)).getText().toString());
		startServiceAndFix(51.38, -2.36);
		Fragment nearest = apa.getSupportFragmentManager().findFragmentByTag("nearest");
		RecyclerView list = (RecyclerView) nearest.getView().findViewById(R.id.vid_list);
		// Both conditions are needed: five rows in the adapter and at least one laid-out child,
		// because findViewByPosition below returns only rows that have been laid out.
		waitFor(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0);
		assertFalse(popup.isShowing());
		// The fix should make the app stop LocationService, which the shadow records as the next
		// stopped service.
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Position 1 is the second row; the address checked below belongs to that row, not to the
		// first.
		list.getLayoutManager().findViewByPosition(1).performClick();
		waitFor(() -> apa.findViewById(R.id.address_details) != null);
		assertEquals("22 Prior Park Road, Bath BA2 4NF", text(apa, R.id.address_details));
		// The first Back returns to the nearest fragment and the second to home, so the detail and
		// the nearest list sit on the back stack in that order.
		back(apa);
		waitFor(() -> nearest.isVisible());
		back(apa);
		waitFor(() -> apa.getSupportFragmentManager().findFragmentByTag("home").isVisible());
	}

	@Test
	public void theNotificationSwitchStoresItsStateAndCancelsOrSchedulesTheAlarm() throws Exception {
		APA apa = launch().get();
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// The alarm scheduled by the first launch; its trigger time is the reference for the
		// relaunch below.
		long start = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
		// Advancing the clock one minute before relaunching checks that a second launch neither
		// adds an alarm nor moves the existing one later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		launch();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(start, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
		apa.onOptionsItemSelected(new RoboMenuItem(R.id.notify_item));
		ButtonsToggle toggle = (ButtonsToggle) ShadowDialog.getLatestDialog().findViewById(R.id.bt_enable_disable);
		assertTrue(toggle.isChecked());
		// Switching off stores "0" and cancels the alarm; the relaunch at the next step must not
		// schedule it again while the stored value is "0".
		toggle.performClick();
		assertEquals("0", apa.getFromStore("noty_e_d"));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		launch();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		apa.onOptionsItemSelected(new RoboMenuItem(R.id.notify_item));
		toggle = (ButtonsToggle) ShadowDialog.getLatestDialog().findViewById(R.id.bt_enable_disable);
		assertFalse(toggle.isChecked());
		// Switching back on stores "1" and schedules exactly one alarm.
		toggle.performClick();
		assertEquals("1", apa.getFromStore("noty_e_d"));
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void theAlarmsFixPostsANotificationWhoseTapShowsTheProperty() throws Exception {
		// Writes userid "1" into the "APA" preferences before launch, so the app starts with that
		// user stored.
		app.getSharedPreferences("APA", Context.MODE_PRIVATE).edit().putString("userid", "1").commit();
		ActivityController<APA> controller = launch();
		// The scheduled alarm's PendingIntent is sent by hand instead of waiting for its trigger
		// time; it should ask for LocationService, which the next line starts.
		shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		ServiceController<LocationService> service = startServiceAndFix(51.45, -2.60);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Harbour View Flat", text(notification));

		// The next alarm starts the running service again, in Bath; its notification names the
		// property there, and stopping the service leaves no listener behind.
		service.startCommand(0, 2);
		fix(51.38, -2.36);
		waitFor(() -> text(shadowOf(notifications).getAllNotifications().get(0)).equals("Bath Georgian Apartment"));
		notification = shadowOf(notifications).getAllNotifications().get(0);
		service.destroy();
		assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

		// The tap starts PromoteActivity. It should finish at once and start APA, and that intent
		// is handed to the running activity through newIntent, which must open the property named
		// in the notification.
		notification.contentIntent.send();
		PromoteActivity promote = Robolectric.buildActivity(PromoteActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
		assertTrue(promote.isFinishing());
		controller.newIntent(shadowOf(promote).getNextStartedActivity());
		APA apa = controller.get();
		waitFor(() -> apa.findViewById(R.id.address_details) != null);
		assertEquals("14 The Circus, Bath BA1 2EW", text(apa, R.id.address_details));
	}

	private static String text(Notification notification) {
		// A notification without EXTRA_TEXT gives null here, and toString then throws
		// NullPointerException.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
