/*
 * Exposes a Cordova action "show" that opens PhotoViewActivity with a path, title and
 * delete-button flag taken from the JavaScript arguments. When the activity returns,
 * onActivityResult answers the stored callback with a JSON object whose status is "0" for going
 * back or "1" for delete.
 */
package com.milera.plugins.photoview;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewPlugin extends CordovaPlugin {
    /**
     * Holds only the callback from the latest execute call; onActivityResult answers this one, so
     * calling show again before the viewer closes replaces the earlier callback.
     */
    public CallbackContext callbackContext;
    public static final int REQUEST_CODE = 195543262;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        boolean handled = true;
        if(action.equals("show")) {


            String filePath = null;
            String title = null;
            boolean showDelete = false;
            // Each argument is read in its own try, so a missing or wrong-typed one keeps its
            // default (null, null or false) without losing the others; the activity turns a null
            // path into "" and a null title into its default.
            try {
                filePath = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                title = args.getString(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                showDelete = args.getBoolean(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.show(filePath, title, showDelete);
        }
        else {
            handled = false;
        }
        return handled;
    }

    public void show(String filePath, String title, boolean showDelete) {
        Intent intent = new Intent(cordova.getActivity(), PhotoViewActivity.class);
        intent.putExtra("path", filePath);
        intent.putExtra("title", title);
        intent.putExtra("showDelete", showDelete);
        // Passing this plugin makes Cordova route the result back to this object's
        // onActivityResult under REQUEST_CODE.
        cordova.startActivityForResult(this, intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE) {
            // Only codes 0 and RESULT_DELETE produce a callback; any other result code is not
            // answered.
            if (resultCode == 0) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("status", "0");
                } catch (JSONException e) {
                }
                callbackContext.success(obj);
            } else if (resultCode == PhotoViewActivity.RESULT_DELETE) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("status", "1");
                } catch (JSONException e) {
                }
                callbackContext.success(obj);
            }
        }
    }
}
