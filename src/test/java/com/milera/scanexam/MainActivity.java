package com.milera.scanexam;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * The host app's activity: Cordova reads res/xml/config.xml and loads the start page.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    public CordovaWebView getAppView() {
        return appView;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }
}
