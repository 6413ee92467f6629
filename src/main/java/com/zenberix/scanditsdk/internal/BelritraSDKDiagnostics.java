package com.zenberix.scanditsdk.internal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton collection of diagnostics.
 *
 * The diagnostics are held in a structured way:
 * * flat values are added using addValue(id, value)
 * * events that can happen multiple times are added using addEvent(id, value)
 * * exceptions are added using addException(id, value)
 * 
 */
public class BelritraSDKDiagnostics {

    /**
     * May be attached to an instance of BelritraSDKDiagnostics to get notified when new data is added.
     */
    public interface OnNewEventListener {
        
        public void newEventAdded();

    }
	
    /**
     * Created on the first getInstance call. clean() empties the contents but keeps the instance.
     */
    private static BelritraSDKDiagnostics sInstance = null;
    
    /**
     * Maps each id to one of three shapes: an object with value and time, an object with id and
     * content for one-dimensional arrays, or an array of event objects.
     */
    private JSONObject mRoot;
    
    private OnNewEventListener mListener = null;
    
    /**
     * Hide the constructor - users must use getInstance()
     */
    private BelritraSDKDiagnostics() {
        mRoot = new JSONObject();
    }

    /**
     * Retrieve the singleton of this class
     */
    public static BelritraSDKDiagnostics getInstance() {
        if (sInstance == null) {
            sInstance = new BelritraSDKDiagnostics();
        }
        return sInstance;
    }
    
    /**
     * Sets a listener to notify in case there has been a new event added.
     */
    public void setOnNewEventListener(OnNewEventListener newListener) {
        // Only one listener is kept. A new one replaces the previous one, and null turns
        // notification off.
        mListener = newListener;
    }
    
    /**
     * Called after every add method, even when the put failed. clean() does not call it.
     */
    private void notifyListener() {
        if (mListener != null) {
            mListener.newEventAdded();
        }
    }


    /**
     * Add a string value under the ID "id".
     * 
     * Overrides a previous value added using this id.
     */
    public void addValue(String id, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("value", value);
            
            long time = System.currentTimeMillis();
            json.put("time", time);
            
            mRoot.put(id, json);
        } catch (JSONException e) {
        }
        
        // A failed put is dropped silently, but the listener is still notified.
        notifyListener();
    }

    /**
     * Add a integer value under the ID "id".
     * 
     * Overrides a previous value added using this id.
     */
    public void addValue(String id, int value) {
        JSONObject json = new JSONObject();
        try {
            json.put("value", value);
            
            long time = System.currentTimeMillis();
            json.put("time", time);
            
            mRoot.put(id, json);
        } catch (JSONException e) {
        }
        
        notifyListener();
    }
    
    /**
     * Add a bool value under the ID "id".
     * 
     * Overrides a previous value added using this id.
     */
    public void addValue(String id, boolean value) {
        JSONObject json = new JSONObject();
        try {
            json.put("value", value);
            
            long time = System.currentTimeMillis();
            json.put("time", time);
            
            mRoot.put(id, json);
        } catch (JSONException e) {
        }
        
        notifyListener();
    }

    /**
     * Add an array of integer values under the ID "id".
     * 
     * Overrides a previous value added using this id.
     */
    public void addValue(String id, int[] values) {
        JSONObject json = new JSONObject();
        try {
            // One-dimensional arrays are stored with id and content and no time, unlike the other
            // values.
            json.put("id", id);
            
            JSONArray array = new JSONArray();
            for (int value : values) {
                array.put(value);
            }
            json.put("content", array);
            
            mRoot.put(id, json);
        } catch (JSONException e) {
        }
        
        notifyListener();
    }
    
    /**
     * Add an array of string values under the ID "id".
     * 
     * Overrides a previous value added using this id.
     */
    public void addValue(String id, String[] values) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value);
            }
            json.put("content", array);
            
            mRoot.put(id, json);
        } catch (JSONException e) {
        }
        
        notifyListener();
    }

    /**
     * Add an 2d array of integer values under the ID "id".
     * 
     * Overrides a previous value added using this id.
     */
    public void addValue(String id, int[][] values) {
        // Two-dimensional arrays use the value/time shape of the scalar values, not the id/content
        // shape.
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int[] arr : values) {
                JSONArray array2 = new JSONArray();
                for (int value : arr) {
                    array2.put(value);
                }
                array.put(array2);
            }
            json.put("value", array);
            
            long time = System.currentTimeMillis();
            json.put("time", time);
            
            mRoot.put(id, json);
        } catch (JSONException e) {
        }

        notifyListener();
    }
    
    /**
     * Add an event string to an array under the ID "id". 
     * 
     * If the ID does not yet hold an array of events, a new array
     * replaces whatever was stored under it.
     */
    public void addEvent(String id, String value) {
        JSONArray json;
        try {
            // getJSONArray throws when the id is missing or holds a non-array, and that triggers
            // the replacement.
            json = mRoot.getJSONArray(id);
        } catch (JSONException e) {
            json = new JSONArray();
        }
        
        try {
            JSONObject json2 = new JSONObject();
            json2.put("value", value);
            
            long time = System.currentTimeMillis();
            json2.put("time", time);
            
            // Appends to the stored array. Events accumulate without limit until clean() is
            // called.
            json.put(json2);
            
            mRoot.put(id, json);
        } catch (JSONException e) {
        }

        notifyListener();
    }
    
    /**
     * Add an exception as a string value under the ID "id".
     */
    public void addException(String id, Exception e) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // The full stack trace is kept as text, not just the message.
        e.printStackTrace(printWriter);
        
        JSONObject json = new JSONObject();
        try {
            json.put("value", result.toString());
            
            long time = System.currentTimeMillis();
            json.put("time", time);
            
            mRoot.put(id, json);
        } catch (JSONException ex) {
        }

        notifyListener();
    }

    /**
     * Generate a string value from the current collection of
     * diagnostics information.
     */
    public String getPlaintext() {
        String plainText = null;
        try {
            // Indented by 2 spaces. Returns null if serialization fails.
            plainText = mRoot.toString(2);
        } catch (JSONException e) {
        }
        return plainText;
    }

    /**
     * Clean all current diagnostics values from this object.
     */
    public void clean() {
        // Replaces the root. The listener is kept and is not notified.
        mRoot = new JSONObject();
    }
	
}
