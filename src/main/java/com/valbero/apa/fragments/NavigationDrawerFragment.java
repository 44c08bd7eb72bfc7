/*
 * Shows the three sections as a white list built in code, and sends a tap to the host activity
 * through NavigationDrawerCallbacks after closing the drawer. The host must implement that
 * interface. It must also call setUp before any tap or isDrawerOpen call, since both use the
 * drawer and the container view that setUp stores.
 */
package com.valbero.apa.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valbero.apa.R;

/**
 * The drawer's sections: 0 property of the week, 1 property of the month, 2 nearest properties.
 * A tap closes the drawer and calls the activity back; nothing is selected at start.
 */
public class NavigationDrawerFragment extends Fragment {

	private NavigationDrawerCallbacks mCallbacks = null;
	private DrawerLayout mDrawerLayout = null;
	private View mFragmentContainerView = null;

	public static interface NavigationDrawerCallbacks {
		public void onNavigationDrawerItemSelected(int position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here with a ClassCastException.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setBackgroundColor(Color.WHITE);
		// Row positions follow this array's order, and that position is what the callback
		// receives.
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.title_section1), getString(R.string.title_section2), getString(R.string.title_section3) }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
				mCallbacks.onNavigationDrawerItemSelected(position);
			}
		});
		return list;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The container is looked up among the activity's views, so the fragment must already be
		// attached.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}
}
