/*
 * Shows one web page in its own WebView. onCreate builds the view and loads the URL from the
 * launching Intent's "url" extra, and links clicked inside stay in this view. The back, forward,
 * reload and close methods act on that view's history. The WebView is detached from its parent
 * layout and destroyed before the activity ends.
 */
package org.obvaren.avr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

 /**
  * 列表网页视图
  *
  */
public class BrowsersGet extends Activity {

	/**
	 * Set in onCreate before weburls runs, because weburls reads the view through it.
	 */
	public static BrowsersGet instance = null;
    WebView webView = null; // 加载网页的视图
    RelativeLayout parent;
    Bundle bundle = new Bundle();
	@Override
	 @SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
     	 super.onCreate(savedInstanceState);
          setContentView(R.layout.browsers_get);
          instance = this;
          webView = (WebView) findViewById(R.id.get_web);
          parent =(RelativeLayout)findViewById(R.id.parent);
		   webView.getSettings().setJavaScriptEnabled(true);//外部网页可以解析js
		   webView.setWebViewClient(new WebViewClient(){   
		        @Override
		       public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            // Returning false lets the WebView load the link itself rather than hand it to
		            // another app.
		            return false;
		        }
		       });
		weburls();
	}
	public  void weburls(){
		 Intent intent=getIntent();
			instance.webView.loadUrl(intent.getStringExtra("url"));
	}
	/**
	 * Returns true only when there was history to move back through; otherwise nothing happens.
	 */
	public boolean back(View view){
		boolean ret=false;
		if(webView.canGoBack()){
			
			webView.goBack();
			ret=true;
		}
		return ret;
	}
	public boolean next(View view){
		boolean ret=false;
		if(webView.canGoForward()){
			
			webView.goForward();
			ret=true;
			
		}
		return ret;
	}
	public void res(View view){
		webView.reload();
	}
	public void del(View view){
		parent.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
		finish();
	}
	@Override
	protected void onDestroy() {
		parent.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
		super.onDestroy();
	}
}
