/*
 * Shows a web signing page for one signature request inside a WebView and turns the page's
 * JavaScript callbacks into this activity's result. onCreate reads the request id from the
 * launching intent and configures the WebView. It exposes a bridge object to page script as
 * "androidObj" and loads the site URL with the id plus driver, key and device values from
 * ProcessUtil. UriWebViewClient keeps navigation inside the WebView only for the signature host.
 * The page then calls onAppSuccess, onAppError or onAppReturn, each of which finishes the
 * activity.
 */
package hr.galbelix.pssignature.Interface;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import hr.galbelix.pssignature.Classes.ProcessUtil;
import hr.galbelix.pssignature.Enums.ResponseCode;
import hr.galbelix.pssignature.R;

public class SignatureActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Held so the JavaScript bridge, an inner class, can set the result on this activity and
     * finish it.
     */
    private Activity Activity;
    /**
     * Static, so the value from the most recently created instance is shared by all instances.
     */
    private static String signatureRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Activity = this;

        // An empty id closes the activity at once, before any WebView setup, so the caller gets
        // the default result.
        signatureRequestId = getIntent().getStringExtra("sdglfdnr");
        if (signatureRequestId.length() == 0) {
            Activity.finish();
            return;
        }

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // chromium, enable hardware acceleration
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // chromium, enable hardware acceleration
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                // older android version, disable hardware acceleration
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Methods marked @JavascriptInterface become callable from page script, for example as
        // androidObj.onAppSuccess().
        webView.addJavascriptInterface(new WebViewJavascriptInterface(this), "androidObj");

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        webView.setWebViewClient(new UriWebViewClient());

        // START webview debugging over a USB connected device, in debuggable builds only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            // Lets the page be inspected from a desktop browser, and only while the build is
            // debuggable.
            webView.setWebContentsDebuggingEnabled(true);
        }
        // END The following code is needed to allow webview debugging

        webView.loadUrl(ProcessUtil.siteURL + "/?sdglfdnr=" + signatureRequestId + "&driverID=" + ProcessUtil.getDriverID() + "&key=" + ProcessUtil.getSubmitKey() + "&deviceID=" + ProcessUtil.getDeviceID(this));
    }

    private class UriWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            boolean loadYourself;

            url = url.toLowerCase();

            // only the signature host is loaded inside the webview
            loadYourself = ProcessUtil.siteURLPrefix.equals(host);

            // Returning false lets the WebView load a signature-host URL itself; returning true
            // for any other host stops the load, and nothing here opens that URL elsewhere.
            return !loadYourself;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // load errors are ignored
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", "onReceivedSslError");
            // The default handler cancels the load, so a page with a certificate error is not
            // shown.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Only onAppSuccess and onAppError set a result code; onAppReturn finishes with whatever
     * result is already set.
     */
    public class WebViewJavascriptInterface {

        private Context context;

        public WebViewJavascriptInterface(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void onAppSuccess() {
            Activity.setResult(ResponseCode.Processed.getValue());
            Activity.finish();
        }

        @JavascriptInterface
        public void onAppReturn() {
            Activity.finish();
        }

        @JavascriptInterface
        public void onAppError() {
            Activity.setResult(ResponseCode.ERROR_PROCESSING.getValue());
            Activity.finish();
        }

    }

}
