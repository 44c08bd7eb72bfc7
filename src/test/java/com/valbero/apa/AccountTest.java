/*
 * Drives account and drawer flows through APA as a user would: the login and registration forms,
 * the stored user fields, the options menu, and the drawer's sections. Each test reads the outcome
 * from popups, toasts, the APA store or the views that open, polling with waitFor wherever a
 * request goes to the server that AppTest starts.
 */
package com.valbero.apa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

	@Test
	public void loginAndRegistrationCheckEachFieldInOrder() throws Exception {
		APA apa = launch().get();
		// Each submit shows only the first failing check, and the test then fixes that field and
		// submits again, so the order of the expected messages is the order of the checks.
		Dialog dialog = login(apa, "", "");
		assertEquals(apa.getString(R.string.peyeid), popup());
		// This address fails the second email check, peavei, while the next address passes it and
		// leaves the empty password to fail with pep.
		type(dialog, R.id.login_edit_email, "alice@example");
		dialog.findViewById(R.id.tvLoginSubmit).performClick();
		assertEquals(apa.getString(R.string.peavei), popup());
		type(dialog, R.id.login_edit_email, "alice@example.test");
		dialog.findViewById(R.id.tvLoginSubmit).performClick();
		assertEquals(apa.getString(R.string.pep), popup());

		dialog.findViewById(R.id.tvRegistration).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The email field is listed twice: first with a value that has no @, to reach peavei, then
		// with a valid one.
		int[] fields = { R.id.edit_username, R.id.edit_password, R.id.edit_name, R.id.edit_emailid, R.id.edit_emailid,
				R.id.edit_phone_number, R.id.edit_city, R.id.edit_zipcode };
		int[] messages = { R.string.peu, R.string.pep, R.string.peyn, R.string.peyeid, R.string.peavei, R.string.peymn,
				R.string.pec, R.string.pezc };
		String[] values = { "dave", "secret4", "Dave", "dave.example.test", "dave@example.test", "01174960999", "Bristol", "BS1" };
		// Each pass submits, expects the message for field i, then fills field i, so the last
		// field is typed but never submitted.
		for (int i = 0; i < fields.length; i++) {
			dialog.findViewById(R.id.tvRegisterSubmit).performClick();
			assertEquals(apa.getString(messages[i]), popup());
			type(dialog, fields[i], values[i]);
		}
		// No registration was sent, so no user id is stored.
		assertEquals("", apa.getFromStore("userid"));
	}

	@Test
	public void loginStoresTheUserAndAWrongPasswordIsRefused() throws Exception {
		APA apa = launch().get();
		// The password contains an ampersand, and its prefix is the correct password, so the
		// refusal shows that the whole value reached the server rather than being cut at the &.
		login(apa, "alice@example.test", "harbour1&wrong");
		waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", apa.getFromStore("userid"));
		login(apa, "alice@example.test", "harbour1");
		waitFor(() -> apa.getFromStore("userid").equals("1"));
		assertEquals("alice", apa.getFromStore("username"));
		assertEquals("alice@example.test", apa.getFromStore("email"));
		assertTrue(ShadowToast.showedToast("Welcome alice"));
	}

	@Test
	public void aRegisteredUserCanLogInAndATakenEmailIsRefused() throws Exception {
		APA apa = launch().get();
		// The same registration runs twice: the first attempt succeeds and is logged out, and the
		// second must meet the already-taken email.
		for (int attempt = 0; attempt < 2; attempt++) {
			apa.onOptionsItemSelected(new RoboMenuItem(R.id.login_item));
			ShadowDialog.getLatestDialog().findViewById(R.id.tvRegistration).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			type(dialog, R.id.edit_username, "carol");
			type(dialog, R.id.edit_password, "secret&3");
			type(dialog, R.id.edit_name, "Carol Reed");
			type(dialog, R.id.edit_emailid, "carol@example.test");
			type(dialog, R.id.edit_phone_number, "0117 496 0998");
			type(dialog, R.id.edit_city, "Bristol");
			type(dialog, R.id.edit_zipcode, "BS8 1TH");
			dialog.findViewById(R.id.tvRegisterSubmit).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			if (attempt == 0) {
				assertEquals("Registered", ShadowToast.getTextOfLatestToast());
				assertEquals("carol", apa.getFromStore("username"));
				apa.onOptionsItemSelected(new RoboMenuItem(R.id.logout_item));
				// Clearing the toasts makes the second attempt's waitFor wait for a new toast
				// instead of seeing Registered again.
				ShadowToast.reset();
			}
		}
		assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
		// The password with its & must log in exactly as it was registered, so both requests carry
		// it the same way.
		login(apa, "carol@example.test", "secret&3");
		waitFor(() -> apa.getFromStore("userid").length() > 0);
		assertEquals("carol", apa.getFromStore("username"));
	}

	@Test
	public void logoutClearsTheUserAndTheMenuOffersLoginAgain() throws Exception {
		// A stored user id alone counts as logged in, with no login request.
		APA apa = launchAs("1");
		Menu menu = new RoboMenu(apa);
		apa.onCreateOptionsMenu(menu);
		apa.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.login_item).isVisible());
		apa.onOptionsItemSelected(menu.findItem(R.id.logout_item));
		assertEquals("", apa.getFromStore("userid"));
		apa.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.login_item).isVisible());
		assertFalse(menu.findItem(R.id.logout_item).isVisible());
	}

	@Test
	public void propertyOfTheWeekOpensItsDetailPage() throws Exception {
		APA apa = launchAs("1");
		((ListView) apa.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
		waitFor(() -> apa.findViewById(R.id.address_details) != null);
		assertEquals("12 Quay Street, Bristol BS1 4DB", text(apa, R.id.address_details));
	}

	@Test
	public void anUnknownUserGetsNoPropertyOfTheMonth() throws Exception {
		// User 99 gets no property of the month, so the npf toast shows and no detail page opens.
		APA apa = launchAs("99");
		((ListView) apa.findViewById(R.id.navigation_drawer)).performItemClick(null, 1, 1);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(apa.getString(R.string.npf), ShadowToast.getTextOfLatestToast());
		assertNull(apa.findViewById(R.id.address_details));
	}

	@Test
	public void loggedOutTheDrawerAndARowAskForALogin() throws Exception {
		// While logged out, both a drawer section and a list row give the pleaselog popup instead
		// of a page.
		APA apa = launch().get();
		((ListView) apa.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
		assertEquals(apa.getString(R.string.pleaselog), popup());
		listOnShow(apa).getLayoutManager().findViewByPosition(0).performClick();
		assertEquals(apa.getString(R.string.pleaselog), popup());
		assertNull(apa.findViewById(R.id.address_details));
	}
}
