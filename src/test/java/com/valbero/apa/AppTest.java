package com.valbero.apa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.valbero.stubs.PropertyServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as its users do: APA launched in Robolectric against the stand-in server.
 */
public abstract class AppTest {

	static PropertyServer server = null;

	@Before
	public void startServer() throws Exception {
		if (server == null)
			server = PropertyServer.start(Paths.get("stubs"));
	}

	static ActivityController<APA> launch() {
		return Robolectric.buildActivity(APA.class).setup();
	}

	/** Launches APA with this user id stored, as a login leaves it. */
	static APA launchAs(String userid) {
		RuntimeEnvironment.getApplication().getSharedPreferences("APA", Context.MODE_PRIVATE).edit().putString("userid", userid).commit();
		return launch().get();
	}

	static RecyclerView listOnShow(APA apa) throws InterruptedException {
		RecyclerView list = (RecyclerView) apa.findViewById(R.id.vid_list);
		waitFor(() -> list.getAdapter().getItemCount() > 0);
		return list;
	}

	/** The latest popup's message; the popup is then closed with its button. */
	static String popup() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		dialog.findViewById(R.id.dialogButton).performClick();
		return message;
	}

	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static Dialog login(APA apa, String email, String password) {
		apa.onOptionsItemSelected(new RoboMenuItem(R.id.login_item));
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.login_edit_email, email);
		type(dialog, R.id.login_edit_password, password);
		dialog.findViewById(R.id.tvLoginSubmit).performClick();
		return dialog;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper, frames included, until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(30);
		}
		assertTrue(condition.getAsBoolean());
	}
}
