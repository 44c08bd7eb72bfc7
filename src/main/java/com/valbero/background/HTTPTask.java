package com.valbero.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.valbero.apa.callbacks.IItemHandler;

import java.io.IOException;

/**
 * A request the user waits for: a progress dialog shows the message while the GET runs, then the
 * handler gets the answer's text, or the error.
 */
public class HTTPTask {

	private Context context = null;
	private IItemHandler handler = null;

	public HTTPTask(Context context, IItemHandler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void userRequest(String message, final int requestId, String url) {
		final ProgressDialog progress = ProgressDialog.show(context, null, message);
		new AsyncTask<String, Void, String>() {
			private String error = null;

			@Override
			protected String doInBackground(String... urls) {
				try {
					return HTTPBackgroundTask.get(urls[0]);
				} catch (IOException e) {
					error = e.toString();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String answer) {
				progress.dismiss();
				if (answer == null)
					handler.onError(error, requestId);
				else
					handler.onFinish(answer, requestId);
			}
		}.execute(url);
	}
}
