/*
 * A fragment that shows one property Item, passed under the argument key "item", in the
 * common_details layout. onAttach keeps the host as APA and makes an ImageLoader, onCreateView
 * reads the item and inflates the layout, and onActivityCreated finds the image view and calls
 * showDetails. showDetails reads the agent's last name, phone and email from the agent_details
 * JSON, underlines the phone and email and routes their clicks to the activity, then loads the
 * property image and fills the address, price and description. A tap on the image opens a dialog
 * with a zoomable copy, which onDestroyView dismisses.
 */
package com.valbero.apa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbero.apa.APA;
import com.valbero.apa.R;
import com.valbero.apa.controls.TouchImageView;
import com.valbero.apa.imageloader.ImageLoader;
import com.valbero.common.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Detail extends Fragment {

	/**
	 * The host activity is cast to APA here, so attaching to any other activity throws; the phone
	 * and email views also use it as their click listener.
	 */
	private APA apa = null;
	
	private Item item = null;
	public ImageLoader imageLoader = null;
	private ImageView icon = null;
	private View layout = null;
	private Dialog dialog = null;
	/**
	 * Url of the last image requested; the image click listener reads it only when tapped, so it
	 * follows the latest showDetails call.
	 */
	private String imageURL = "";

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		apa = (APA) activity;
		imageLoader = new ImageLoader(apa, false);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The fragment must be given an arguments bundle that holds a serializable Item under
		// "item".
		item = (Item) getArguments().getSerializable("item");
		
	    layout = inflater.inflate(R.layout.common_details, container, false);
		
		return layout;
	}

	/**
	 * This runs after onCreateView, so getView() in initViews already returns the inflated layout.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		showDetails(item);	
	}

	public void onResume() {
		super.onResume();

	}
	
	/**
	 * Drops the image references and dismisses any open zoom dialog before the view is destroyed.
	 */
	public void onDestroyView() {

		if(icon != null){
			icon.setImageBitmap(null);
			icon.setImageDrawable(null);
		}
		icon = null;
		if(dialog != null)
			dialog.dismiss();
	
		super.onDestroyView();
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

	}

	public boolean back() {
		return false;
	}

	private void initViews() {
		icon = (ImageView) getView().findViewById(R.id.details_img);
	}

	public void showDetails(Item item){
		this.item = item;
		// If a view was already found it is tagged with the new item, and then the view is looked
		// up again in the layout, which onCreateView must already have inflated.
		if(icon != null) icon.setTag(item);
		icon = (ImageView) layout.findViewById(R.id.details_img);
		TextView view;
		String address = item.getAttribute("address");
		String description = item.getAttribute("description");
		String price = item.getAttribute("price");
		// Removes each "\r\n\r\n" pair; for example "$500\r\n\r\n" becomes "$500". A null price
		// throws here.
		price = price.replace("\r\n\r\n","");
		
		Object agent = item.getAttribValue("agent_details");
		
		Object img_details_obj = item.getAttribValue("property_image_details");
		String agent_json = agent.toString();

		JSONTokener tokenizer = null;
		// A missing lname, office_phone or email throws JSONException, which is printed; any view
		// not yet set keeps its layout content.
		try {
			tokenizer = new JSONTokener(agent_json);
			JSONObject json = new JSONObject(tokenizer);
			String lastName = json.getString("lname");
			String office_phone = json.getString("office_phone");
			String email = json.getString("email");
			
			((TextView) layout.findViewById(R.id.details_name)).setText(lastName);
			view = ((TextView) layout.findViewById(R.id.phone));
			view.setOnClickListener(apa);
			SpannableString content = new SpannableString(office_phone);
			// The underline runs from 0 to the string's length, so it covers the whole phone
			// number.
			content.setSpan(new UnderlineSpan(), 0, office_phone.length(), 0);
			view.setText(content);
			view = ((TextView) layout.findViewById(R.id.email_id));
			view.setOnClickListener(apa);
			SpannableString content1 = new SpannableString(email);
			content1.setSpan(new UnderlineSpan(), 0, email.length(), 0);
			view.setText(content1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String image_name;
		String image_id;

		try {
			// Each entry overwrites imageURL and starts another load into the same view, so the
			// last entry is the one left shown and zoomed.
			JSONArray img_obj_array = new JSONArray(img_details_obj.toString());
			for (int j = 0; j < img_obj_array.length(); j++) {
				JSONObject img_obj = img_obj_array.getJSONObject(j);
				image_name = img_obj.getString("image_name");
				image_id = img_obj.getString("image_id");
				System.out.println("=====image_name===" + image_name + image_id);
				imageURL = apa.getPropertyValue("DISPLAY_IMG") + image_name;
				imageLoader.DisplayImage(imageURL, icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Fall back to the item's own image name
			imageURL = apa.getPropertyValue("DISPLAY_IMG") + item.getAttribute("image_name");
			imageLoader.DisplayImage(imageURL, icon);
		}
		
		icon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				zoom_imageView(imageURL);
			}
			
		});
		
		((TextView) layout.findViewById(R.id.address_details)).setText(address);
		((TextView) layout.findViewById(R.id.price_details)).setText(price);
		((TextView) layout.findViewById(R.id.description_details)).setText(description);
		((TextView) layout.findViewById(R.id.address)).setText(address);

	}

	public void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Opens a dialog with no title and a transparent background that holds the image in a
	 * TouchImageView. The dialog is kept in a field so onDestroyView can dismiss it, and
	 * dismissing it clears the image.
	 */
	protected void zoom_imageView(String imageURL) {
		dialog = new Dialog(apa);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = View.inflate(apa, R.layout.zoom_layout, null);
		final TouchImageView img_v = (TouchImageView) view.findViewById(R.id.zoom_img);
		imageLoader.DisplayImage(imageURL, img_v, 1);
		dialog.setContentView(view);
		dialog.show();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				img_v.setImageBitmap(null);
				img_v.setImageDrawable(null);
			}
		});
	}
}
