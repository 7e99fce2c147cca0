/*
 * Holds one push message: setters store the id, title, content and URL, and getters return the
 * title, content and URL as they were set.
 */
package org.obvaren.avr;

/**
 * 推送消息
 *
 */
public class Message {
	private int id;
	private String title;
	private String content;
	private String url;

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
