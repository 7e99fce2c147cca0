/*
 * Hosts the portal in a full-screen WebView and routes every followed link through
 * shouldOverrideUrlLoading. Each link is either loaded in place with a Referer header or handed
 * elsewhere: two fixed portal URLs open the Cordova photo pages, outside http links open
 * BrowsersGet, tel: links go to ACTION_VIEW, and the clearcache: and updateversion: schemes run
 * app actions. With no active network the link is dropped and a dialog offers Wi-Fi settings. Back
 * steps through page history, then needs two presses within two seconds to leave.
 */
package org.obvaren.avr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.obvaren.avr.util.UpdateManager;

/**
 * 打开网页主程序
 * 
 */
public class MainActivity extends Activity {
	public static MainActivity instance = null;
	WebView webview;
	/**
	 * True for two seconds after the first back press handled by exit; mHandler clears it when the
	 * delayed message arrives.
	 */
	boolean isExit;

	/**
	 * Any message resets the exit flag; exit posts one with a 2000 ms delay.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		};
	};

	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		instance = this;
		webview = (WebView) findViewById(R.id.webView);
		// Color 0 is fully transparent, so the layout behind shows through wherever the page has
		// no background.
		webview.setBackgroundColor(0);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);// 外部网页可以解析js
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setAppCacheEnabled(false);
		// Serves cached copies whenever present, even stale ones, and uses the network only on a
		// miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		instance.webview.setDownloadListener(new DownloadListener() {

					@Override
					public void onDownloadStart(String url, String userAgent,
							String contentDisposition, String mimetype, long contentLength) {
						// The WebView does not save downloads itself; the URL is handed to
						// whatever app handles ACTION_VIEW for it.
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
		webview.setWebViewClient(new WebViewClient() {

			@SuppressLint("DefaultLocale")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = conn.getActiveNetworkInfo();

				// Runs on every navigation, before the network check, so the cache is dropped each
				// time a link is followed.
				webview.clearCache(true);
				if (info != null && info.isAvailable()) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					String nowUrl = instance.webview.getUrl();
					// The page being left becomes the Referer; the header is sent only by the
					// final branch, which loads the link in this WebView.
					extraHeaders.put("Referer", nowUrl);
					if (url.equals("http://m.portal.example/app/?m=contact&a=sale_add")) {
						Intent in = new Intent(MainActivity.this,
								PhotoActivity.class);
						startActivity(in);
					} else if (url.equals("http://m.portal.example/app/?m=member&a=changephoto")) {
						Intent in = new Intent(MainActivity.this,
								MemberPhotoActivity.class);
						startActivity(in);
					} else if (url.startsWith("http://")
							&& (!url.contains("portal.example"))) {
						Intent getUrl = new Intent(MainActivity.this,
								BrowsersGet.class);
						getUrl.putExtra("url", url);
						MainActivity.this.startActivity(getUrl);
					} else if (url.indexOf("tel:") > -1) {
						Intent in = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(in);
					} else if (url.toLowerCase().startsWith("clearcache:")) {
						// The link text is lowercased first, so "ClearCache:" also matches; the
						// cache is cleared only if the user confirms.
						new AlertDialog.Builder(MainActivity.this)
								.setMessage(R.string.cached_dialog_title)
								.setNeutralButton(
										R.string.cached_dialog_clearBtn,
										new OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												instance.webview
														.clearCache(true);
												dialog.dismiss();
											}
										})
								.setNegativeButton(
										R.string.cached_dialog_cancelBtn,
										new OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create().show();
					} else if (url.toLowerCase().startsWith("updateversion:")) {
						// Any exception from the update check is printed, and the page stays as it
						// was.
						UpdateManager mUpdateManager = new UpdateManager(MainActivity.this);
						try {
							mUpdateManager.checkUpdate();
						} catch (Exception e) {

							e.printStackTrace();
						}
					} else {
						view.loadUrl(url, extraHeaders);
					}
				} else {
					// Without an active network the link is not loaded; the dialog can open Wi-Fi
					// settings, and the user must tap the link again afterwards.
					new AlertDialog.Builder(MainActivity.this)
							.setMessage(R.string.wireless_dialog_title)
							.setNeutralButton(
									R.string.wireless_dialog_settingBtn,
									new OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent wifiSettingsIntent = new Intent(
													Settings.ACTION_WIFI_SETTINGS);
											startActivityForResult(
													wifiSettingsIntent, 0);
										}
									})
							.setNegativeButton(
									R.string.wireless_dialog_cancelBtn,
									new OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create().show();
				}
				// Always true, so the WebView never loads a URL on its own; every load goes
				// through the branches above.
				return true;
			}
		});
		webview.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// When this listener receives the key and history exists, it consumes the
						// key, so onKeyDown's exit handling is reached only at the start of the
						// history.
						if (webview.canGoBack()) {
							webview.goBack();
							ret = true;
						}
					}
				}
				return ret;
			}
		});

		instance.webview.loadUrl("http://m.portal.example/app/");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			// super is not called for back, so back is handled only by exit.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * The first call shows a toast and arms isExit for 2000 ms. A second call inside that window
	 * goes to the home screen and ends the process. For example, presses 1.5 s apart exit, while
	 * presses 2.5 s apart only show the toast twice.
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), R.string.common_exit_msg,
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			System.exit(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids and order 1 to 3 place home, search and exit in that sequence.
		MenuItem itemSet = menu.add(1, 1, 1, R.string.common_return_msg);
		MenuItem itemSearch = menu.add(1, 2, 2, R.string.common_search_msg);
		MenuItem exitSet = menu.add(1, 3, 3, R.string.common_exit_app);
		itemSearch.setIcon(R.drawable.search);
		itemSet.setIcon(R.drawable.index);
		itemSet.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				instance.webview.loadUrl("http://m.portal.example/app/");
				// Returning false lets the menu's normal item handling continue after the page
				// load starts.
				return false;
			}
		});
		exitSet.setIcon(R.drawable.exit);
		itemSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				instance.webview.loadUrl("http://m.portal.example/app/?m=pursearch");
				return false;
			}
		});

		exitSet.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@SuppressLint("HandlerLeak")
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Asks for confirmation first; confirming goes home and ends the process the same
				// way a second back press does.
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(R.string.exit_dialog_msg)
						.setNeutralButton(R.string.exit_dialog_okbtn,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent intent = new Intent(
												Intent.ACTION_MAIN);
										intent.addCategory(Intent.CATEGORY_HOME);
										startActivity(intent);
										System.exit(0);
									}
								})
						.setNegativeButton(R.string.exit_dialog_cancelBtn,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
				return true;
			}
		});
		return true;

	}
}
