/*
 * Callback reporting a finished item or an error, each with an id.
 */
package com.valbero.apa.callbacks;

public interface IItemHandler {
	public void onFinish(Object item, int id);

	public void onError(String value, int id);
}
