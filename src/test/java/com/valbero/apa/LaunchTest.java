/*
 * Launches APA under Robolectric and checks the first screen: a three-entry navigation drawer
 * whose third entry is "Nearest properties", an ads view, a home list that reaches five rows, and
 * an options menu showing the login and notification items with logout hidden.
 */
package com.valbero.apa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

	@Test
	public void launchShowsDrawerHomeAndMenu() throws Exception {
		APA apa = launch().get();
		ListView drawer = (ListView) apa.findViewById(R.id.navigation_drawer);
		assertEquals(3, drawer.getAdapter().getCount());
		assertEquals("Nearest properties", drawer.getAdapter().getItem(2));
		assertNotNull(apa.findViewById(R.id.adscontrol));
		RecyclerView list = (RecyclerView) apa.findViewById(R.id.vid_list);
		// The row count is polled with waitFor instead of asserted at once, so rows that arrive
		// after launch returns still count.
		waitFor(() -> list.getAdapter().getItemCount() == 5);
		Menu menu = new RoboMenu(apa);
		// onCreateOptionsMenu runs first so the items exist when onPrepareOptionsMenu and the
		// findItem checks below look them up.
		apa.onCreateOptionsMenu(menu);
		apa.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.login_item).isVisible());
		assertTrue(menu.findItem(R.id.notify_item).isVisible());
		assertFalse(menu.findItem(R.id.logout_item).isVisible());
	}
}
