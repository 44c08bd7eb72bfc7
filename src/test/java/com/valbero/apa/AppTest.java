package com.valbero.apa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.valbero.stubs.PropertyServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
