/*
 * A ToggleButton whose change listener is handed the ButtonsToggle itself instead of a plain
 * CompoundButton, while setEnable and setDisable set the checked state directly.
 */
package com.valbero.apa.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * A two-state switch, on or off, that tells its listener when the user switches it.
 */
public class ButtonsToggle extends ToggleButton {

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(ButtonsToggle button, boolean isChecked);
	}

	public ButtonsToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * setChecked calls the listener whenever the state actually changes, so switching from code
	 * reaches the listener too.
	 */
	public void setEnable() {
		setChecked(true);
	}

	public void setDisable() {
		setChecked(false);
	}

	public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// The outer instance is passed on, so callers need no cast.
				listener.onCheckedChanged(ButtonsToggle.this, isChecked);
			}
		});
	}
}
