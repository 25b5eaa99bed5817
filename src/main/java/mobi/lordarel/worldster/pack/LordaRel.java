/*
 * Starts the Cordova page and publishes the running activity and its WebView in static fields,
 * which always hold the most recently created instance.
 */
package mobi.lordarel.worldster.pack;

import android.os.Bundle;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: shows the web page of config.xml in Cordova's WebView. The plugins reach
 * the activity and its WebView through the two static fields.
 */
public class LordaRel extends CordovaActivity {

    public static LordaRel lordaRel;
    public static WebView myWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lordaRel = this;
        loadUrl(launchUrl);
        // Read after loadUrl, so myWebView stays null until this line has run.
        myWebView = (WebView) appView.getView();
    }
}
