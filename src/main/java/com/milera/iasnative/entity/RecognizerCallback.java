/*
 * Receives the outcome of one run: a result JSON, or a status with a message.
 */
package com.milera.iasnative.entity;

import org.json.JSONObject;

public interface RecognizerCallback{
    public void onSuccess(JSONObject result);
    public void OnError(int status, String msg);
}
