package com.mivorio.dev798675.app1001144;

/**
 * The text that one download fetched from its URL.
 */
public class ResultItem {
	public final String url;
	public final String content;

	public ResultItem(String url, String content) {
		this.url = url;
		this.content = content;
	}
}
