/*
 * Robolectric tests that drive the app through its activities, WebView link handling, push service
 * and update flow, checking the intents, dialogs, toasts and notifications each step produces.
 * Tests that need the server start a PortalStub on a free local port and point the JVM's HTTP
 * proxy properties at it, so the app's fixed URLs reach it. After each test, stop() shuts that
 * server down and interrupts polling threads. Background threads post to the main looper, which
 * Robolectric only runs when idled, so the helpers idle it after clicks and inside await.
 */
package org.obvaren.avr;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	static final String HOME = "http://m.portal.example/app/";
	Context app = RuntimeEnvironment.getApplication();
	ConnectivityManager conn = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Captured before any test changes it, so tests that set the network to null can restore it
	 * later.
	 */
	NetworkInfo online = conn.getActiveNetworkInfo();
	/**
	 * Set only by tests that need the server; stop() closes it.
	 */
	PortalStub portal;

	@After
	public void stop() {
		if (portal != null) {
			portal.stop();
		}
		// 结束消息线程（服务的 onDestroy 会 System.exit）
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Interrupting, rather than destroying the service, keeps one test's polling thread
			// from running on into later tests.
			if (t instanceof MessageService.MessageThread) {
				t.interrupt();
			}
		}
	}

	// 门户替身，JVM 代理指向它
	PortalStub portal(File apk, int versionCode) throws Exception {
		// Port 0 lets the OS choose a free port, which port() reads back. The proxy properties are
		// JVM-wide and not cleared in stop(), so a later call to portal() is what repoints them at
		// a new server.
		PortalStub p = new PortalStub(0, apk, versionCode);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + p.port());
		return p;
	}

	MainActivity main() {
		// setup() runs the activity through create, start and resume and makes it visible before
		// returning.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// 像 WebView 一样把链接交给它自己的 WebViewClient
	static void click(Activity a, String url) {
		WebView web = a.findViewById(R.id.webView);
		// Fails unless the app's client returns true, so only URLs the app intercepts can be
		// passed here.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	static AlertDialog dialog(int message) {
		// Fails unless the most recent dialog is showing and its message equals the given string
		// resource.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(d.getContext().getString(message), shadowOf(d).getMessage());
		return d;
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idles the main looper so work posted by the click runs before the dialog is checked as
		// dismissed.
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each
		// time so messages posted from background threads are delivered. The final assert fails
		// the test on timeout.
		for (int t = 0; t < 200 && !done.getAsBoolean(); t++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	static String started(Activity a) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk the started
		// activities in order; with none left, the call chain throws NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	// 启动：启动页 3 秒后打开主页并启动消息服务
	@Test
	public void launcherShowsSplashThenMain() throws Exception {
		long start = SystemClock.uptimeMillis();
		Activity splash = Start.open(app.getPackageManager().getLaunchIntentForPackage("org.obvaren.avr"));
		assertTrue(splash instanceof SplashActivity);
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
		assertEquals(MainActivity.class.getName(), started(splash));
		// The splash hands off to both MainActivity and MessageService and then finishes itself.
		assertEquals(MessageService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	// 无网络启动：设置后每 2 秒检查，联网后进入主页；离开启动页则不再检查
	@Test
	public void offlineSplashWaitsForNetwork() {
		// A null active network is what the app reads as offline.
		shadowOf(conn).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		press(dialog(R.string.wireless_dialog_title), BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
		// Five idle seconds cover the 2-second checks at 2 s and 4 s; the device is still offline,
		// so nothing starts.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(conn).setActiveNetworkInfo(online);
		// Back online, a check within the next 5 seconds starts MainActivity.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(), started(splash));
		shadowOf(conn).setActiveNetworkInfo(null);
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
		press(dialog(R.string.wireless_dialog_title), BUTTON_NEUTRAL);
		// After destroy, no message with code 2 may remain queued in this splash's mHandler.
		left.destroy();
		assertFalse(left.get().mHandler.hasMessages(2));
	}

	// 主页与门户链接：同一 WebView 打开，Referer 为当前页
	@Test
	public void portalLinksLoadInPlaceWithReferer() {
		MainActivity main = main();
		assertEquals(HOME, Start.url(main));
		click(main, HOME + "?m=news");
		assertEquals(HOME + "?m=news", Start.url(main));
		// The link is loaded with a Referer header holding the page it was clicked from.
		assertEquals(HOME, shadowOf(main.webview).getLastAdditionalHttpHeaders().get("Referer"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// 外部链接：BrowsersGet 打开，按钮后退、前进、刷新、关闭
	@Test
	public void outsideLinkOpensBrowser() throws Exception {
		MainActivity main = main();
		click(main, "http://www.example.com/a");
		BrowsersGet browser = (BrowsersGet) Start.open(shadowOf(main).getNextStartedActivity());
		assertEquals("http://www.example.com/a", Start.url(browser));
		// Robolectric's WebView keeps no real history, so entries are pushed by hand before
		// testing the back and forward buttons.
		shadowOf(browser.webView).pushEntryToHistory("http://www.example.com/a");
		shadowOf(browser.webView).pushEntryToHistory("http://www.example.com/b");
		// The second child of the browser's parent layout holds the four buttons; the assertions
		// below fix their order as back, forward, reload, close.
		ViewGroup buttons = (ViewGroup) browser.parent.getChildAt(1);
		buttons.getChildAt(0).performClick();
		assertEquals("http://www.example.com/a", browser.webView.getUrl());
		buttons.getChildAt(1).performClick();
		assertEquals("http://www.example.com/b", browser.webView.getUrl());
		buttons.getChildAt(2).performClick();
		assertEquals(1, shadowOf(browser.webView).getReloadInvocations());
		buttons.getChildAt(3).performClick();
		assertTrue(browser.isFinishing());
		assertTrue(shadowOf(browser.webView).wasDestroyCalled());
	}

	// 电话链接与下载链接交给 ACTION_VIEW
	@Test
	public void phoneAndDownloadLinksGoToActionView() {
		MainActivity main = main();
		click(main, "tel:10086");
		Intent tel = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals("tel:10086", tel.getDataString());
		shadowOf(main.webview).getDownloadListener().onDownloadStart(HOME + "a.zip", "", "", "application/zip", 1);
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(HOME + "a.zip", download.getDataString());
	}

	// 清除缓存
	@Test
	public void clearCacheAsksThenClears() {
		MainActivity main = main();
		click(main, "clearcache:");
		// The neutral button confirms; the page stays on the home URL after clearing.
		press(dialog(R.string.cached_dialog_title), BUTTON_NEUTRAL);
		assertTrue(shadowOf(main.webview).wasClearCacheCalled());
		assertEquals(HOME, Start.url(main));
	}

	// 两个照片页：Cordova 打开本地网页
	@Test
	public void photoLinksOpenCordovaPages() throws Exception {
		MainActivity main = main();
		click(main, HOME + "?m=contact&a=sale_add");
		Activity sale = Start.open(shadowOf(main).getNextStartedActivity());
		assertTrue(sale instanceof PhotoActivity);
		assertEquals("file:///android_asset/www/saleadd.html", shadowOf((WebView) sale.findViewById(100)).getLastLoadedUrl());
		click(main, HOME + "?m=member&a=changephoto");
		Activity member = Start.open(shadowOf(main).getNextStartedActivity());
		assertTrue(member instanceof MemberPhotoActivity);
		assertEquals("file:///android_asset/www/memberadd.html", shadowOf((WebView) member.findViewById(100)).getLastLoadedUrl());
	}

	// 无网络时点链接：提示并可打开 Wi-Fi 设置
	@Test
	public void offlineLinkShowsNetworkDialog() {
		MainActivity main = main();
		// The test goes offline only after the page has loaded, so the click meets the offline
		// check. The URL stays HOME because the link is not followed.
		shadowOf(conn).setActiveNetworkInfo(null);
		click(main, HOME + "?m=news");
		press(dialog(R.string.wireless_dialog_title), BUTTON_NEUTRAL);
		assertEquals(HOME, Start.url(main));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	// 返回键：WebView 后退；再按一次退出的 2 秒窗口
	@Test
	public void backKeys() {
		MainActivity main = main();
		shadowOf(main.webview).pushEntryToHistory(HOME);
		click(main, HOME + "?m=news");
		shadowOf(main.webview).pushEntryToHistory(HOME + "?m=news");
		// WebView 的按键监听（Robolectric 的 WebView 不分发按键）
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(main.webview, "mListenerInfo"), "mOnKeyListener");
		// The first back press is consumed by the WebView listener and steps back in history to
		// HOME.
		assertTrue(keys.onKey(main.webview, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(HOME, main.webview.getUrl());
		// With no history left, back reaches the activity, which shows the exit toast and sets
		// isExit. After 2 idle seconds it is false again.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(main.getString(R.string.common_exit_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isExit);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(main.isExit);
	}

	// 菜单：首页、搜索、退出
	@Test
	public void menu() {
		MainActivity main = main();
		RoboMenu menu = new RoboMenu(main);
		// Item ids 1, 2 and 3 come from onCreateOptionsMenu. The assertions show that 2 opens
		// search, 1 returns home and 3 asks before exit; the negative button just closes that
		// dialog.
		main.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(2)).click();
		assertEquals(HOME + "?m=pursearch", Start.url(main));
		((RoboMenuItem) menu.findItem(1)).click();
		assertEquals(HOME, Start.url(main));
		((RoboMenuItem) menu.findItem(3)).click();
		press(dialog(R.string.exit_dialog_msg), BUTTON_NEGATIVE);
	}

	// 推送：替身中的两条消息各成一条通知，点开显示消息网页
	@Test
	public void pushPostsEachMessage() throws Exception {
		// With no APK, the server answers version queries with 404 and only serves the push queue.
		portal = portal(null, 0);
		for (int i = 1; i <= 2; i++) {
			// &amp; inside the XML is decoded by the parser, so the expected message URL below has
			// a plain &.
			portal.messages.add("<msg><id>" + i + "</id><title>标题" + i + "</title><summary>内容" + i
					+ "</summary><url>" + HOME + "?m=news&amp;id=" + i + "</url></msg>");
		}
		Activity splash = Start.open(app.getPackageManager().getLaunchIntentForPackage("org.obvaren.avr"));
		// Three idle seconds let the splash start its activity and service. Robolectric does not
		// run started services, so the service is built from that intent and started by hand.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Robolectric.buildService(MessageService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 1; i <= 2; i++) {
			int n = i;
			// n copies i because the lambda needs an effectively final value; the wait ends once i
			// notifications exist.
			await(() -> shadowOf(nm).size() == n);
			// The test expects notification ids 1000 and 1001 for the two messages.
			Notification note = shadowOf(nm).getNotification(999 + i);
			assertEquals("标题" + i, note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("内容" + i, note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// The PendingIntent's saved Intent is opened as if the notification were tapped.
			Activity page = Start.open(shadowOf(note.contentIntent).getSavedIntent());
			assertTrue(page instanceof MessageActivity);
			assertEquals(HOME + "?m=news&id=" + i, Start.url(page));
		}
	}

	// 空队列或门户不可达：不发通知，线程继续轮询
	@Test
	public void failedPollsPostNothingAndGoOn() throws Exception {
		portal = portal(null, 0);
		Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// After one second of polling against the empty queue, the server stops, so later polls
		// fail and the service logs under its tag.
		Thread.sleep(1000);
		portal.stop();
		await(() -> !ShadowLog.getLogsForTag("MessageService").isEmpty());
		assertEquals(0, shadowOf(nm).size());
		// The new server gets a new port and portal() repoints the proxy, so the same running
		// thread reaches it on a later poll and posts one notification.
		portal = portal(null, 0);
		portal.messages.add("<msg><id>3</id><title>t</title><summary>s</summary><url>u</url></msg>");
		await(() -> shadowOf(nm).size() == 1);
	}

	// 更新：新版本时下载完整的 APK 并交给安装程序
	@Test
	public void newerVersionDownloadsAndInstalls() throws Exception {
		// 50000 random bytes let the test compare the installed file byte for byte; at the end,
		// progress is 50000 * 100 / 50000 = 100.
		byte[] bytes = new byte[50000];
		new Random().nextBytes(bytes);
		File apk = File.createTempFile("avr", ".apk");
		Files.write(apk.toPath(), bytes);
		// Version 2 prompts here and version 1 in the next test does not, which holds only with an
		// installed versionCode of 1.
		MainActivity main = checkUpdate(apk, 2);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		press(dialog(R.string.soft_update_info), BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog closes on the finished-download code, just before the install intent
		// is started.
		await(() -> !progress.isShowing());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(bytes, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void sameVersionToastsNoUpdate() throws Exception {
		MainActivity main = checkUpdate(File.createTempFile("avr", ".apk"), 1);
		await(() -> main.getString(R.string.soft_update_no).equals(ShadowToast.getTextOfLatestToast()));
	}

	MainActivity checkUpdate(File apk, int versionCode) throws Exception {
		MainActivity main = main();
		// The server starts after the activity, and the updateversion: link is what triggers the
		// check against it.
		portal = portal(apk, versionCode);
		click(main, "updateversion:");
		return main;
	}
}
