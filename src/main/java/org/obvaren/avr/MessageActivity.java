package org.obvaren.avr;

/**
 * 点击通知后显示消息网页（网址在 url 参数中）
 *
 */
public class MessageActivity extends BrowsersGet {
}
