/*
 * Callback for a request: completion as text or stream with its url, cancellation, failure and
 * progress counts.
 */
package com.valbero.apa.callbacks;

import java.io.InputStream;

public interface IRequestCallback { 
	public void onRequestComplete(String data, String url); 
	public void onRequestComplete(InputStream data, String url);
	public void onRequestCancelled(String callbackId);
	public void onRequestFailed(String callbackId);
	public void onRequestProgress(int read, int total);
}
