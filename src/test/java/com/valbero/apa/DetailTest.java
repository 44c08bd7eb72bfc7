/*
 * Checks the detail page opened from the list's second row: its text fields, its image, the zoom
 * dialog's pinch and drag, the dial and send intents, and that volume up keeps the page while back
 * returns to the list. touch builds multi-pointer events and value reads one entry of the image
 * matrix, so gestures can be replayed and measured without a device.
 */
package com.valbero.apa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.valbero.apa.controls.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTest {

	/**
	 * Time of the last built event; each touch adds 20 ms so the gesture detector sees time move
	 * forward.
	 */
	private long time = 0;

	/** Opens the second row's property, Clifton Townhouse, as a logged-in user. */
	private APA openDetail() throws Exception {
		APA apa = launchAs("1");
		listOnShow(apa).getLayoutManager().findViewByPosition(1).performClick();
		waitFor(() -> apa.findViewById(R.id.details_img) != null);
		return apa;
	}

	private MotionEvent touch(int action, float... xy) {
		// One pointer per x,y pair, with ids 0, 1 and so on, so the pointer count is the number of
		// pairs.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, time += 20, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * index is a Matrix constant: MSCALE_X is the horizontal scale and MTRANS_X the horizontal
	 * offset.
	 */
	private static float value(ImageView view, int index) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[index];
	}

	@Test
	public void aRowOpensItsDetailsAndBackReturnsToTheList() throws Exception {
		APA apa = openDetail();
		assertEquals("Hughes", text(apa, R.id.details_name));
		assertEquals("0117 496 0101", text(apa, R.id.phone));
		assertEquals("hughes@bristol-homes.test", text(apa, R.id.email_id));
		assertEquals("8 Royal York Crescent, Bristol BS8 4JZ", text(apa, R.id.address_details));
		assertEquals("£725,000", text(apa, R.id.price_details));
		assertEquals("Four storeys, five bedrooms and a garden.", text(apa, R.id.description_details));
		waitFor(() -> ((ImageView) apa.findViewById(R.id.details_img)).getDrawable() != null);

		// Volume up must not leave the detail page; idle runs anything the key press posted.
		apa.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(apa.findViewById(R.id.details_img));
		apa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back removes the detail views and shows the list again.
		waitFor(() -> apa.findViewById(R.id.details_img) == null);
		assertTrue(apa.findViewById(R.id.vid_list).isShown());
	}

	@Test
	public void theImageZoomsWithTwoFingersAndPansWithOne() throws Exception {
		APA apa = openDetail();
		apa.findViewById(R.id.details_img).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TouchImageView image = (TouchImageView) dialog.findViewById(R.id.zoom_img);
		waitFor(() -> image.getDrawable() != null && image.isLaidOut());

		// The first touch switches the view to the matrix taken from its fit, so the scale read
		// next is the fitted one.
		image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		float scale = value(image, Matrix.MSCALE_X);
		image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 300, 300));
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 350, 350));
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 400, 400));
		// Pointer index 1 leaves, so TouchImageView carries on dragging from pointer 0, here at
		// (0, 0).
		image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 400, 400));
		// Two moves: the first starts the pinch, the second widens the span from 424 to 566 px.
		assertEquals(scale * 566 / 424, value(image, Matrix.MSCALE_X), 0.01f);

		float x = value(image, Matrix.MTRANS_X);
		// One finger moves from (0, 0) to (40, 0), so the matrix is translated by 40 in x and 0 in
		// y.
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 0));
		// ACTION_UP translates nothing, so the offset stays at x + 40.
		image.onTouchEvent(touch(MotionEvent.ACTION_UP, 40, 0));
		assertEquals(x + 40, value(image, Matrix.MTRANS_X), 0.01f);

		dialog.dismiss();
		// Dismissing the zoom dialog must drop the image's drawable.
		waitFor(() -> image.getDrawable() == null);
	}

	@Test
	public void phoneAndEmailStartADialAndASend() throws Exception {
		APA apa = openDetail();
		apa.findViewById(R.id.phone).performClick();
		// getNextStartedActivity returns the started intents in order, so the dial intent comes
		// first.
		Intent dial = shadowOf(apa).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0117 496 0101", dial.getData().toString());
		apa.findViewById(R.id.email_id).performClick();
		Intent send = shadowOf(apa).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "hughes@bristol-homes.test" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
