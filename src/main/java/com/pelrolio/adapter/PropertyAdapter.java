/*
 * Feeds a RecyclerView with rows that show each Item's property name, price and pictures. The
 * constructor keeps the context and an image path prefix and creates the ImageLoader.
 * onCreateViewHolder inflates a row and sends its clicks to that context. onBindViewHolder fills
 * the row from the item at that position. setItems swaps in the list, and clear empties it.
 */
package com.pelrolio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbero.apa.R;
import com.valbero.apa.imageloader.ImageLoader;
import com.valbero.common.Item;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyAdapter  extends RecyclerView.Adapter<PropertyAdapter.ContactViewHolder>{
    
	/**
	 * setItems stores the caller's Vector itself rather than a copy, so the adapter and the caller
	 * share one list.
	 */
	private Vector<Item> items = new Vector<Item>();
		
	public static class ContactViewHolder extends RecyclerView.ViewHolder {
	    protected TextView propertyname_title;
	    protected TextView property_price;
	    protected ImageView icon;

	    public ContactViewHolder(View v) {
	        super(v);
	        
	        propertyname_title =  (TextView) v.findViewById(R.id.propertyname_title);
	        property_price =  (TextView) v.findViewById(R.id.property_price);
	        icon = (ImageView) v.findViewById(R.id.imageview);  	        
	    }
	}


	@Override
	public int getItemCount() {		
		return items.size();
	}
	
	public ImageLoader imageLoader = null;
	
	private Context context = null;
	private String imagePath = "";
	public PropertyAdapter(Context context, String imagePath) {
    	
        imageLoader=new ImageLoader(context, false);
        this.context = context;
        this.imagePath = imagePath;
    }
	
	@Override
	public void onBindViewHolder(ContactViewHolder contactViewHolder, int position) {

		Item item = items.get(position);
		contactViewHolder.propertyname_title.setText(item.getAttribute("propertyname"));
		// Only the exact "\r\n\r\n" sequence is removed, so "500\r\n\r\n" becomes "500" and a
		// single line break stays.
		contactViewHolder.property_price.setText(item.getAttribute("price").replace("\r\n\r\n", ""));
		Object img_details_obj = item.getAttribValue("property_image_details");
		// property_image_details is a JSON array of objects holding image_id and image_name. The
		// icon is emptied first, so a recycled row without images shows no earlier row's picture.
		contactViewHolder.icon.setImageDrawable(null);
		try{
		// A missing attribute (NullPointerException) or malformed JSON lands in the catch, leaving
		// the icon empty.
		JSONArray img_obj_array = new JSONArray(img_details_obj.toString());
		
		// Each entry is sent to the same icon in turn. If an entry lacks image_name or image_id,
		// getString throws JSONException and the remaining entries are skipped.
		for (int j=0;j<img_obj_array.length();j++)
 {
	 
	 		JSONObject img_obj = img_obj_array.getJSONObject(j);
	 		String image_name = img_obj.getString("image_name");
	 		String image_id = img_obj.getString("image_id");
	 		// The image address is the prefix followed by the name: prefix "img/" and name "a.jpg"
	 		// give "img/a.jpg".
	 		String property_image = imagePath + image_name;
	 		imageLoader.DisplayImage(property_image, contactViewHolder.icon);
 }
	 	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}





	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_row, viewGroup, false);
        // The context must implement View.OnClickListener, or this cast throws ClassCastException
        // when a row is created.
        itemView.setOnClickListener((View.OnClickListener) context);
        
		return new ContactViewHolder(itemView);
	}
	
	  /**
	   * Empties the shared Vector in place, then calls the loader's adapterClear.
	   */
	  public void clear() {
          items.clear();
          imageLoader.adapterClear();
  }

	public void setItems(Vector<Item> items) {
		this.items = items;		
	}




	public Vector<Item> getItems() {
		return items;
	}





}
