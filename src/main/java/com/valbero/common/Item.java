/*
 * Stores attributes in a Hashtable under string tags and reads them back either as the raw object,
 * giving null when the tag is absent, or as a string from the value's toString.
 */
package com.valbero.common;

import java.util.Hashtable;

public class Item extends Hashtable{
	
	public Item(String id) {
	}

	//Set attributes
	public void setAttribute(String aTag, String aAttr) {
		this.put(aTag, aAttr);
	}
	
	public void setAttributeValue(String aTag, Object avalue) {
		this.put(aTag, avalue);
	}
	
	public Object getAttribValue(String aTag) {
		Object value = null;
		
		 if(this.get(aTag) != null)
				 value = this.get(aTag);
		 
		return value;
	}

	//Get attributes
	public String getAttribute(String aTag) {
		// An absent tag gives an empty string rather than null, so callers can compare or display
		// the result without a null check.
		String value = "";
		
		 if(this.get(aTag) != null)
				 value = this.get(aTag).toString();
		 
		return value;
	}

	public int getId() {
		return 0;
	}

	public Hashtable getAllAttributes() {
		
		return this;
	}
	
	public boolean containKey(String aKey){
		return this.containsKey(aKey);
	}
	
	public void clear(){
		super.clear();
	}
}
