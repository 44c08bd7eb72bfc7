package com.valbero.background;

import android.content.Context;
import android.os.AsyncTask;

import com.valbero.apa.callbacks.IItemHandler;
import com.valbero.common.Item;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a list answer off the UI thread and hands the handler a Vector of Items: for type 1 a
 * header Item holding the answer's own fields, then one Item per property; for type 7 the
 * property Items only. A failed request or an answer that is no JSON goes to onError.
 */
public class HTTPBackgroundTask extends AsyncTask<String, Void, Vector<Item>> {

	private IItemHandler handler = null;
	private int type = 1;
	private int requestId = 0;
	private String error = null;

	public HTTPBackgroundTask(IItemHandler handler, Context context, int type, int requestId) {
		this.handler = handler;
		this.type = type;
		this.requestId = requestId;
	}

	@Override
	protected Vector<Item> doInBackground(String... urls) {
		try {
			JSONObject answer = new JSONObject(get(urls[0]));
			JSONArray properties = answer.optJSONArray("property_details");
			answer.remove("property_details");
			Vector<Item> items = new Vector<Item>();
			if (type == 1)
				items.add(toItem(answer));
			for (int i = 0; properties != null && i < properties.length(); i++)
				items.add(toItem(properties.getJSONObject(i)));
			return items;
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Vector<Item> items) {
		if (items == null)
			handler.onError(error, requestId);
		else
			handler.onFinish(items, requestId);
	}

	// Each key becomes an attribute holding its value as text.
	private static Item toItem(JSONObject json) {
		Item item = new Item("");
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			item.setAttribute(key, "" + json.opt(key));
		}
		return item;
	}

	/**
	 * The url with what it can't hold as it is (a space, a non-ASCII letter, a lone %)
	 * percent-encoded, as Android's client sends it; the query's own separators and the escapes
	 * already in it (a value the app encoded) stay.
	 */
	public static URL encode(String url) throws IOException {
		URL plain = new URL(url);
		try {
			return new URL(new URI(plain.getProtocol(), plain.getUserInfo(), plain.getHost(), plain.getPort(),
					plain.getPath(), plain.getQuery(), plain.getRef()).toASCIIString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1"));
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
	}

	/**
	 * GETs the url and returns the answer's text; an HTTP error status throws.
	 */
	public static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) encode(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				text.append(line).append('\n');
			reader.close();
			return text.toString();
		} finally {
			connection.disconnect();
		}
	}
}
