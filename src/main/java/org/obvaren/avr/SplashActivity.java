/*
 * Shows the splash logo and waits for network access before moving to MainActivity. With a
 * network, jump runs a three-second animation, then starts MainActivity and MessageService and
 * finishes. Without one, a dialog offers Wi-Fi settings. Choosing it starts a retry loop in
 * mHandler that checks the network every two seconds and calls jump once the network is available.
 */
package org.obvaren.avr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

/**
 * 打开程序启动页面
 * 
 */
public class SplashActivity extends Activity {
	ImageView logoImage;
	/**
	 * Set only when the user picks Wi-Fi settings; until then the handler does not act on retry
	 * messages.
	 */
	boolean maybeSetting = false;


	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			  // Called for every message, retry ticks included, before the what and flag checks.
			  startService(new Intent(SplashActivity.this, MessageService.class));
			  if(msg.what == 2 && maybeSetting){
					ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo info = conn.getActiveNetworkInfo();
					if(info != null && info.isAvailable()){
						jump();
					}
					else{
						Message m = new Message();
						m.what = 2;
						// Still offline: another what-2 message is queued for a check in 2000 ms.
						// This repeats until a network appears or the activity is destroyed.
						mHandler.sendMessageDelayed(m, 2000);
					}
				  }
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		logoImage = (ImageView)findViewById(R.id.logo); 
		
		ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if(info != null && info.isAvailable()){ 
			jump(); 
		}
		else{
			new AlertDialog.Builder(SplashActivity.this)
			.setMessage(R.string.wireless_dialog_title)
			.setNeutralButton(
					R.string.wireless_dialog_settingBtn,
					new OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
			                Message m = new Message();
		                    m.what = 2;
		                    maybeSetting = true;
		                    // The first network check is queued 2000 ms out, before the settings
		                    // screen opens.
		                    mHandler.sendMessageDelayed(m, 2000);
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
							// Cancel only closes the dialog; the splash stays up and no retry is
							// queued.
							dialog.dismiss();
						}
					}).create().show();
		}
	}
	
	public void jump(){
        ImageView splashImage = (ImageView) this.findViewById(R.id.logo);
        // Alpha runs from 1.0 to 1.0, so nothing visibly fades; the animation serves only as a
        // 3000 ms timer whose end moves on.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
        alphaAnimation.setDuration(3000);
        splashImage.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				SplashActivity.this.startActivity(intent);
				startService(new Intent(SplashActivity.this, MessageService.class));
				SplashActivity.this.finish();
			}
        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any queued retry so the handler stops checking once the activity is gone.
		mHandler.removeMessages(2);
	}
	

	
}
