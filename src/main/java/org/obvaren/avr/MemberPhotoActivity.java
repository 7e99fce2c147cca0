/*
 * Opens the bundled memberadd.html asset page in a Cordova DroidGap activity.
 */
package org.obvaren.avr;

import android.os.Bundle;

import org.apache.cordova.DroidGap;

public class MemberPhotoActivity extends DroidGap {
	
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		super.loadUrl("file:///android_asset/www/memberadd.html");
	}
}
