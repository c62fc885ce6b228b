/*
 * Shows the help page bundled in the app's assets in a WebView built in code, after clearing its
 * cache, history, SSL choices, form data and find matches; the pmHelp client keeps page loads
 * inside this WebView.
 */
package com.melrarex.XoloPm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpActivity extends Activity {
  private String Tag = "Xpm-h";
  private boolean DBG = false;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (DBG) Log.d(Tag,"Help onCreate");
    
    WebView webview = new WebView(this);
    webview.clearCache(true);
    webview.clearHistory();
    webview.clearSslPreferences();
    webview.clearFormData();
    webview.clearMatches();
    final WebSettings webSettings = webview.getSettings();
    webSettings.setAllowFileAccess(true);
    webSettings.setLoadsImagesAutomatically(true);
    
    setContentView(webview);
    webview.setWebViewClient(new pmHelp());
    webview.loadUrl("file:///android_asset/help.html");
  }
  
  /**
   * Setting a WebViewClient makes link clicks load in this WebView rather than an external
   * browser; onPageFinished only adds a debug log.
   */
  private class pmHelp extends WebViewClient {
    
    public void onPageFinished(WebView v, String url) {
      if (DBG) Log.d(Tag,"Help onPageFinished");
      super.onPageFinished(v, url);
    }
    
  }
  
}
