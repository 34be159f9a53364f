/*
 * Cordova plugin with two actions: "check" replies success at once, and "recognize" runs card
 * recognition on Cordova's thread pool so the calling thread returns right away. Each recognize
 * call gets its own CardRecognizer and a callback tied to that call's CallbackContext, so replies
 * from overlapping calls reach the right caller.
 */
package com.milera.iasnative;

import com.milera.iasnative.entity.RecognizerCallback;
import com.milera.iasnative.imgprocess.CardRecognizer;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

public class IasPlugin extends CordovaPlugin{

    static  {
        // OpenCV native code is loaded once, when the class loads; if initDebug fails, only a
        // message is printed.
        if (!OpenCVLoader.initDebug()) {
            // Handle initialization error
            System.out.println("OpenCVLoader.initDebug() 失败");
        } else {
            System.loadLibrary("opencv_java");
        }
    }
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        // Returning false for any other action makes Cordova report it as an unknown action.
        boolean result = false;
        if (action.equals("recognize")) {
            ExecutorService threadPool = cordova.getThreadPool();
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Image decoding and the network request happen inside recognize, and its
                    // reply comes later through callbackContext.
                    recognize(args, callbackContext);  //耗时函数
                }
            });
            result = true;
        }else if (action.equals("check")) {
            callbackContext.success();
            result = true;
        }
        return result;
    }

    /**
     * args is passed on unchanged; CardRecognizer reads index 0 as the image path, 1 as ssk and
     * the optional 2 as host.
     */
    protected void recognize(JSONArray args, final CallbackContext callbackContext){
        // 每次调用各用自己的callbackContext回复
        RecognizerCallback recognizerCallback = new RecognizerCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                sendSuccess(callbackContext, result);
            }

            @Override
            public void OnError(int status, String msg) {
                sendError(callbackContext, status, msg);
            }
        };
        CardRecognizer recognizer = new CardRecognizer(cordova.getActivity());
        recognizer.setRecognizerCallback(recognizerCallback);
        recognizer.recognize(args);
    }

    /**
     * The error reply is a JSON object with status and msg; CardRecognizer chooses the status
     * codes 1 to 7.
     */
    private void sendError (CallbackContext callbackContext, int status, String msg){
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("status", status);
            resultJson.put("msg", msg);
            callbackContext.error(resultJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendSuccess(CallbackContext callbackContext, JSONObject result){
        callbackContext.success(result);
    }
}
