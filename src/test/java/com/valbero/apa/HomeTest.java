/*
 * Tests the home screen through APA: the first page's rows and images, loading more on scroll, the
 * rotating ad and its link, an empty page, an answer that is not JSON, and a server that does not
 * answer. launchWithList edits the list URL between create and start, so a single test can point
 * the first request elsewhere.
 */
package com.valbero.apa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrolio.adapter.PropertyAdapter;
import com.valbero.apa.controls.AdsControl;
import com.valbero.common.Item;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	@Test
	public void firstPageShowsNamesPricesAndImages() throws Exception {
		APA apa = launch().get();
		RecyclerView list = (RecyclerView) apa.findViewById(R.id.vid_list);
		waitFor(() -> list.getAdapter().getItemCount() == 5);
		View row = list.getLayoutManager().findViewByPosition(0);
		assertEquals("Harbour View Flat", ((TextView) row.findViewById(R.id.propertyname_title)).getText().toString());
		assertEquals("£250,000", ((TextView) row.findViewById(R.id.property_price)).getText().toString());
		waitFor(() -> ((ImageView) row.findViewById(R.id.imageview)).getDrawable() != null);

		// The row recycled for a property without images shows no picture.
		Item bare = new Item("");
		bare.setAttribute("propertyname", "Plot of Land");
		((PropertyAdapter) list.getAdapter()).getItems().set(0, bare);
		// Rebinding position 0 to an item with no image fields must clear the row's image, since
		// the reused view still holds the earlier bitmap.
		list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
		assertNull(((ImageView) row.findViewById(R.id.imageview)).getDrawable());
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPage() throws Exception {
		APA apa = launch().get();
		RecyclerView list = (RecyclerView) apa.findViewById(R.id.vid_list);
		waitFor(() -> list.getAdapter().getItemCount() == 5);
		// The fifth row starts off screen, so the last row is not yet in view.
		assertTrue(list.getLayoutManager().findViewByPosition(4) == null);
		// Scrolling far past the end brings the last row into view, which loads the next page and
		// appends its five rows.
		list.scrollBy(0, 10000);
		waitFor(() -> list.getAdapter().getItemCount() == 10);
		assertEquals("Bath Georgian Apartment", ((TextView) list.getLayoutManager().findViewByPosition(4)
				.findViewById(R.id.propertyname_title)).getText().toString());
	}

	@Test
	public void adRotatesAndATappedAdOpensItsProperty() throws Exception {
		APA apa = launch().get();
		AdsControl ads = (AdsControl) apa.findViewById(R.id.adscontrol);
		WebView web = (WebView) ads.getChildAt(0);
		waitFor(() -> shadowOf(web).getLastLoadData() != null);
		// The ad is loaded as HTML data that links to the first property and shows an image under
		// ADS_IMG, which the server answers with status 200.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("/property/1\""));
		String image = apa.getPropertyValue("ADS_IMG") + "p1.png";
		assertTrue(shadowOf(web).getLastLoadData().data.contains("src=\"" + image + "\""));
		assertEquals(200, ((HttpURLConnection) new URL(image).openConnection()).getResponseCode());
		// The renderer's part: the page loads, and the fade-in runs to its end.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		// Reading the fade's transformation at 0 ms and then at 5000 ms starts it and runs it to
		// its end, and the ten idle seconds then bring the second ad.
		web.getAnimation().getTransformation(0, new Transformation());
		web.getAnimation().getTransformation(5000, new Transformation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(shadowOf(web).getLastLoadData().data.contains("/property/2\""));
		// A tap goes on to the WebView, whose link then calls shouldOverrideUrlLoading.
		assertFalse(shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8765/property/2");
		waitFor(() -> apa.findViewById(R.id.address_details) != null);
		assertEquals("8 Royal York Crescent, Bristol BS8 4JZ", text(apa, R.id.address_details));
	}

	/** Launches APA with the list's URL changed before the first page is asked for. */
	private static APA launchWithList(String from, String to) {
		// Only create runs, so the properties exist but the list has not yet been requested;
		// start, resume and visible follow once the URL is edited.
		ActivityController<APA> controller = Robolectric.buildActivity(APA.class).create();
		String url = controller.get().getPropertyValue("PROPERTY_LIST");
		controller.get().getProperties().setProperty("PROPERTY_LIST", url.replace(from, to));
		return controller.start().resume().visible().get();
	}

	@Test
	public void anEmptyAnswerShowsTheNoItemsText() throws Exception {
		// Page 9 answers with no properties, so the list stays empty and vid_txt shows.
		APA apa = launchWithList("(PAGE_INDEX)", "9");
		waitFor(() -> apa.findViewById(R.id.vid_txt).getVisibility() == View.VISIBLE);
		assertEquals(0, ((RecyclerView) apa.findViewById(R.id.vid_list)).getAdapter().getItemCount());
	}

	@Test
	public void anAnswerThatIsNoJsonShowsTheErrorToast() throws Exception {
		// The URL now points at an image, so the JSON parse fails; the toast holds the exception's
		// text, which names JSONException, and the progress bar is hidden.
		APA apa = launchWithList("property_list?page=(PAGE_INDEX)", "images/p1.png");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("JSONException"));
		assertEquals(View.GONE, apa.findViewById(R.id.vid_pbar).getVisibility());
	}

	@Test
	public void aFailedRequestShowsTheErrorToast() throws Exception {
		server.stop();
		// Clearing the field makes the next test's startServer start a new server.
		server = null;
		APA apa = launch().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		assertEquals(View.GONE, apa.findViewById(R.id.vid_pbar).getVisibility());
		ShadowToast.reset();
		// Login fails the same way, and the latest dialog must no longer be showing.
		login(apa, "alice@example.test", "harbour1");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A page request still waiting when Home's view goes ends without a callback.
		ShadowToast.reset();
		CountDownLatch busy = new CountDownLatch(1);
		// This task blocks AsyncTask's serial executor until the latch opens, so tasks started
		// with execute wait in the queue behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		ActivityController<APA> controller = launch();
		// Waits until Home has set a tag on catgr_view, then destroys the activity while its
		// request is still queued.
		waitFor(() -> controller.get().findViewById(R.id.catgr_view).getTag() != null);
		controller.pause().stop().destroy();
		busy.countDown();
		// Half a second lets the released request run and fail; idle then runs whatever it posted,
		// and no toast may follow.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
