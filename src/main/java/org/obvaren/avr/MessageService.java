/*
 * Polls the portal's push address from a background thread and turns each message it returns into
 * a status-bar notification. Tapping the notification opens MessageActivity with the message's url
 * extra. onStartCommand must run first: it builds the shared Notification, NotificationManager and
 * Intent that the thread reuses on every poll. Binding is not supported.
 */
package org.obvaren.avr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.obvaren.avr.util.XMLParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 服务线程，用于检查消息推送
 *
 */
public class MessageService extends Service {

	
	private static final String URL = "http://m.portal.example/app/?m=push";
	// 轮询间隔（毫秒）
	private static final int POLL_INTERVAL = 5000;
	
	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_SUMMARY = "summary";
	public static final String KEY_MSG = "msg";
	public static final String KEY_MTIME = "mtime";
	public static final String KEY_URL = "url";
	
	// 服务器消息线程
	private MessageThread messageThread = null;
	// 通知栏消息
	private Intent messageIntent = null;
	// 通知服务
	private PendingIntent messagePendingIntent = null;
	// 通知标识
	private int messageNotificationId = 1000;
	/**
	 * One Notification object is reused for every post; only its event info changes between
	 * messages.
	 */
	private Notification messageNotification = null;
	// 消息管理器
	private NotificationManager messageNotificationManager = null;

	class MessageThread extends Thread {
		/**
		 * Checked once per cycle; the loop also ends if the sleep is interrupted.
		 */
		public boolean isRunning = true;

		public void run() {
			while (isRunning) {
				try {
					// Any failure in fetching, parsing or posting is logged and the thread keeps
					// polling, so one bad response does not stop it.
					Message msg = getServerMessage();
					if (msg != null) {
						messageIntent.putExtra(KEY_URL, msg.getUrl());
						// The current id doubles as the PendingIntent request code, so each
						// notification keeps its own PendingIntent, holding the url extra it had
						// when posted.
						messagePendingIntent = PendingIntent.getActivity(MessageService.this,
								messageNotificationId, messageIntent, 0);
						messageNotification.setLatestEventInfo(MessageService.this,
								msg.getTitle(), msg.getContent(), messagePendingIntent);
						// Post-increment: the first message uses id 1000 and the next 1001, so
						// earlier notifications are not replaced.
						messageNotificationManager.notify(messageNotificationId++, messageNotification);
					}
				} catch (Exception e) {
					Log.e("MessageService", "取消息失败", e);
				}
				try {
					// Waits 5000 ms after every attempt, whether it succeeded or failed.
					Thread.sleep(POLL_INTERVAL);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	

		/**
		 * Reads only the first msg element; a response with none yields null and no notification.
		 * The id text goes through Integer.parseInt, so a non-numeric id throws and run logs it.
		 */
		public Message getServerMessage() {
			Message msg = null;
			XMLParser parser = new XMLParser();
			String xml = parser.getXmlFromUrl(URL);
			Document doc = parser.getDomElement(xml); // getting DOM element
		
			NodeList nl = doc.getElementsByTagName(KEY_MSG);
			if (nl.getLength() > 0) {
				Element e = (Element) nl.item(0);
				 String id = parser.getValue(e, KEY_ID);
				 String title = parser.getValue(e, KEY_TITLE);
				 String summary = parser.getValue(e, KEY_SUMMARY);
				 String url = parser.getValue(e, KEY_URL);
				msg = new Message();
				msg.setTitle(title);
				msg.setId(Integer.parseInt(id));
				msg.setContent(summary);
				msg.setUrl(url);
			
			}
			return msg;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		messageNotification = new Notification();// 发出右上角的图标
		messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
		// 播放系统默认提醒声音
		messageNotification.defaults = Notification.DEFAULT_SOUND;// 设置为声音提醒
		messageNotification.icon = R.drawable.logo;// 消息栏显示的图标
		messageNotification.tickerText = getString(R.string.common_new_message);// 通知显示的消息
		messageNotification.defaults = Notification.DEFAULT_SOUND;// 设置为声音提醒
		messageNotificationManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);// 得到消息管理器
		messageIntent = new Intent(this, MessageActivity.class); // 消息发送要转向的地址
		messageThread = new MessageThread(); // 建立接受消息线程
		messageThread.isRunning = true;
		messageThread.start();
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		System.exit(0);
		super.onDestroy();
	}
	

}
