/*
 * Follows the launcher intent into the splash, idles 3 seconds, opens the activity the splash
 * started and prints its URL. It then starts the MessageService by hand and, for about 12 seconds,
 * opens and prints each new notification with the page it leads to. open and url are also used by
 * AppTest.
 */
package org.obvaren.avr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * 应用的启动（不是测试）：在 Robolectric 中从桌面图标打开应用，打印用户看到的内容。
 * 门户替身须已运行，-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=端口 指向它。
 * mvn -q test -Dtest=Start -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("org.obvaren.avr");
		Activity splash = open(launch);
		System.out.println("启动: " + splash.getClass().getSimpleName());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Activity top = open(shadowOf(splash).getNextStartedActivity());
		System.out.println("当前: " + top.getClass().getSimpleName() + " 显示 " + url(top));
		Intent service = shadowOf(splash).getNextStartedService();
		// Robolectric does not start services on its own, so the splash's service intent is
		// created and started here.
		Robolectric.buildService(MessageService.class, service).create().startCommand(0, 1);
		System.out.println("服务: " + service.getComponent().getShortClassName() + " 运行中");
		NotificationManager nm = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
		// 每条通知到达时打印，并打开它
		for (int seen = 0, t = 0; t < 120; t++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			// seen counts notifications already shown and indexes the next one, so at most one is
			// handled per 100 ms round; the 120 rounds last about 12 seconds.
			if (shadowOf(nm).size() > seen) {
				Notification n = shadowOf(nm).getAllNotifications().get(seen++);
				Activity page = open(shadowOf(n.contentIntent).getSavedIntent());
				System.out.println("通知: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
						+ page.getClass().getSimpleName() + " 显示 " + url(page));
			}
		}
	}

	static Activity open(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component; asSubclass throws ClassCastException if that
		// class is not an Activity.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static String url(Activity a) {
		// BrowsersGet exposes its WebView as a field, while other activities are searched by
		// R.id.webView. The result is the last URL passed to loadUrl, not where the page later
		// navigated.
		WebView w = a instanceof BrowsersGet ? ((BrowsersGet) a).webView : (WebView) a.findViewById(R.id.webView);
		return shadowOf(w).getLastLoadedUrl();
	}
}
