/*
 * Base fragment with defaults subclasses override: the app name string, back() returning true, and
 * an empty child-click hook.
 */
package com.valbero.apa.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.valbero.apa.R;

public class ParentFragment extends Fragment{

	public int getFragmentName()
	{
		return R.string.app_name;
	}
	
	public boolean back()
	{
		return true;
	}
	
	public void onFragmentChildClick(View view)
	{
		
	}
}
