/*
 * Builds and reads a push notification payload held as one JSON root object, whose "aps" entry
 * carries alert, badge, sound and content-available, while custom keys sit beside it at the root.
 * getData and getAps create the root and the "aps" object on first use, so callers never need to
 * set them up first. The alert may be a plain string or an object; the alert-field setters turn it
 * into an object when needed. Library JSONExceptions are printed and become null, -1 or no change.
 * Equality compares the JSON content structurally.
 */
package com.alvavia.xpush.apns.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payload {

	public static final String ALERT = "alert";
	public static final String BADGE = "badge";
	public static final String SOUND = "sound";
	public static final String CONTENT_AVAILABLE = "content-available";
	
	public static final String ALERT_BODY = "body";
	public static final String ALERT_ACTION_LOC_KEY = "action-loc-key";
	public static final String ALERT_LOC_KEY = "loc-key";
	public static final String ALERT_LOC_ARGS = "loc-args";
	public static final String ALERT_LAUNCH_IMAGE = "launch-image";
	
	private static final String APS = "aps";

	/**
	 * Root object that is serialized; stays null until getData or setData sets it.
	 */
	private JSONObject data;
	/**
	 * Cached reference to the "aps" object nested inside data, so edits through it show up in the
	 * serialized root.
	 */
	private JSONObject aps;
	
	public static Payload fromJSON( JSONObject jsonObj ) {
		Payload payload = new Payload();
		payload.setData(jsonObj);
		return payload;
	}

	/**
	 * A parse failure leaves data null, so the first later access builds an empty payload instead.
	 */
	public static Payload fromJSON( String jsonStr ) {
		JSONObject jsonObj = null;
		
		try {
			jsonObj = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Payload payload = new Payload();
		payload.setData(jsonObj);
		return payload;
	}

	/**
	 * Returns either a String or a JSONObject depending on how the alert was set; an absent key
	 * throws inside get and yields null.
	 */
	public Object getAlert() {
		try {
			return getAps().get(ALERT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
    }

	public void setAlert( String alert ) {
		try {
			getAps().put(ALERT, alert);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public void setAlert( JSONObject alert ) {
		try {
			getAps().put(ALERT, alert);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * An absent badge makes get throw, so -1 stands for "not set".
	 */
	public int getBadge() {
		try {
			return (Integer)getAps().get(BADGE);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
    }
    
	public void setBadge( int badge ) {
		try {
			getAps().put(BADGE, badge);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public String getSound() {
		try {
			return (String)getAps().get(SOUND);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }

	public void setSound( String sound) {
		try {
			getAps().put(SOUND, sound);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public int getContentAvailable() {
		try {
			return (Integer)getAps().get(CONTENT_AVAILABLE);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
    }
    
	public void setContentAvailable( int contentAvailable) {
		try {
			getAps().put(CONTENT_AVAILABLE, contentAvailable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public String getAlertBody() {
		try {
			Object alert = this.getAlert();
			if(!(alert instanceof JSONObject)){
				return null;
			}
			
			return (String)((JSONObject)alert).get(ALERT_BODY);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }

	/**
	 * A plain string alert is replaced by an object holding only the new body; an existing alert
	 * object is updated in place and keeps its other fields.
	 */
	public void setAlertBody( String body ) {
		try {
			Object alert = this.getAlert();
			if(alert instanceof JSONObject){
				((JSONObject)alert).put(ALERT_BODY, body);
			}
			if(!(alert instanceof JSONObject)){
				JSONObject json = new JSONObject();
				json.put(ALERT_BODY, body);
				this.setAlert(json);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	public String getAlertActionLocKey() {
		try {
			Object alert = this.getAlert();
			if(!(alert instanceof JSONObject)){
				return null;
			}
			
			return (String)((JSONObject)alert).get(ALERT_ACTION_LOC_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }

	/**
	 * Unlike setAlertBody, a string alert is kept by moving it into "body" of the new object, e.g.
	 * alert "Hi" becomes {"body":"Hi","action-loc-key":key}.
	 */
	public void setAlertActionLocKey( String actionLocKey ) {
		try {
			Object alert = this.getAlert();
			if(alert instanceof JSONObject){
				((JSONObject)alert).put(ALERT_ACTION_LOC_KEY, actionLocKey);
			}
			if(!(alert instanceof JSONObject)){
				JSONObject json = new JSONObject();
				if(alert instanceof String){
					json.put(ALERT_BODY, alert);
				}
				json.put(ALERT_ACTION_LOC_KEY, actionLocKey);
				this.setAlert(json);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	public String getAlertLocKey() {
		try {
			Object alert = this.getAlert();
			if(!(alert instanceof JSONObject)){
				return null;
			}
			
			return (String)((JSONObject)alert).get(ALERT_LOC_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }
    
	public void setAlertLocKey( String locKey ) {
		try {
			Object alert = this.getAlert();
			if(alert instanceof JSONObject){
				((JSONObject)alert).put(ALERT_LOC_KEY, locKey);
			}
			if(!(alert instanceof JSONObject)){
				JSONObject json = new JSONObject();
				if(alert instanceof String){
					json.put(ALERT_BODY, alert);
				}
				json.put(ALERT_LOC_KEY, locKey);
				this.setAlert(json);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Copies the JSON array into a String array; a missing key throws and returns null, as does a
	 * non-array value.
	 */
	public String[] getAlertLocArgs() {
		try {
			Object alert = this.getAlert();
			if(!(alert instanceof JSONObject)){
				return null;
			}
			
			Object locArgs = ((JSONObject)alert).get(ALERT_LOC_ARGS);
			if(!(locArgs instanceof JSONArray)){
				return null;
			}
			
			JSONArray array = (JSONArray)locArgs;
			int length = array.length();
			List<String> args = new ArrayList<String>();
			for(int i = 0; i < length; i++){
				args.add((String)array.get(i));
			}
			String[] retAargs = args.toArray(new String[args.size()]);
			
			return retAargs;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }
    
	/**
	 * JSONObject.append creates a one-element array on the first call and adds to it afterwards,
	 * so adding "a" then "b" gives ["a","b"].
	 */
	public void addAlertLocArgs( String locArg ) {
		try {
			Object alert = this.getAlert();
			if(alert instanceof JSONObject){
				((JSONObject)alert).append(ALERT_LOC_ARGS, locArg);
			}
			if(!(alert instanceof JSONObject)){
				JSONObject json = new JSONObject();
				if(alert instanceof String){
					json.put(ALERT_BODY, alert);
				}
				json.append(ALERT_LOC_ARGS, locArg);
				this.setAlert(json);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public String getAlertLaunchImage() {
		try {
			Object alert = this.getAlert();
			if(!(alert instanceof JSONObject)){
				return null;
			}
			
			return (String)((JSONObject)alert).get(ALERT_LAUNCH_IMAGE);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }
    
	public void setAlertLaunchImage( String launchImage ) {
		try {
			Object alert = this.getAlert();
			if(alert instanceof JSONObject){
				((JSONObject)alert).put(ALERT_LAUNCH_IMAGE, launchImage);
			}
			if(!(alert instanceof JSONObject)){
				JSONObject json = new JSONObject();
				if(alert instanceof String){
					json.put(ALERT_BODY, alert);
				}
				json.put(ALERT_LAUNCH_IMAGE, launchImage);
				this.setAlert(json);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Custom keys go on the root beside "aps", not inside it; using the key "aps" would overwrite
	 * it.
	 */
	public void addCustom( String key, String value ) {
		try {
			this.getData().put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    public byte[] toByteArray() {
	// getBytes uses the platform default charset.
	return this.getData().toString().getBytes();
    }
    
    public String toJsonString() {
    	return this.getData().toString();
    }

    /**
     * data is assigned before getAps runs, so getAps's own call back into getData finds it and
     * recursion ends; the second put stores the same aps object again.
     */
    public JSONObject getData() {
    	if(this.data == null){
    		this.data = new JSONObject();
    		try {
				this.data.put(APS, this.getAps());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return data;
    }

    public void setData( JSONObject data ) {
    	this.data = data;
    }
    
    /**
     * Reuses an "aps" object already in the root, such as one from fromJSON, before creating a new
     * one and attaching it to the root.
     */
    private JSONObject getAps() {
    	if(this.aps == null){
    		this.aps = this.getData().optJSONObject(APS);
    	}
    	if(this.aps == null){
    		this.aps = new JSONObject();
    		try {
				this.getData().put(APS, this.aps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return this.aps;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		Payload other = (Payload) obj;
		if ( data == null ) {
			if ( other.data != null )
				return false;
		}
		// Compares content rather than identity, so two payloads built separately with the same
		// fields are equal.
		if(!equalsJSONObject(this.data, other.data)){
			return false;
		}
		
		return true;
	}

	@Override
	public String toString() {
		return "Payload [data=" + data + "]";
	}

	// JSON 객체 비교 메소드
	private boolean deepEquals( Object o1, Object o2 ) throws JSONException {
		if ( o1 instanceof JSONObject ) {
			return equalsJSONObject((JSONObject)o1, (JSONObject)o2);
		} else if ( o1 instanceof JSONArray ) {
			return equalsJSONArray((JSONArray) o1, (JSONArray) o2);
		}
		return o1.equals(o2);
	}

	private boolean equalsJSONObject(JSONObject o1, JSONObject o2){
		// With equal key counts, finding every key of o1 in o2 proves both hold the same keys, and
		// key order does not matter.
		if(o1.length() != o2.length()){
			return false;
		}
		Iterator keys = o1.keys();
		while(keys.hasNext()){
			String key = (String)keys.next();
			try {
				if(!o2.has(key) || !deepEquals(o1.get(key), o2.get(key)) ) {
					return false;
				}
			} catch (JSONException e) {
				// A JSONException here is printed and that key is treated as matching.
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	private boolean equalsJSONArray( JSONArray o1, JSONArray o2 ) {
		// Arrays compare element by element in order, so [1,2] and [2,1] differ.
		if(o1.length() != o2.length()){
			return false;
		}
		int length = o1.length();
		for(int i = 0; i < length;i++){
			try {
				if(!deepEquals(o1.get(i), o2.get(i))) {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
}
