package com.elrevio;

/**
 * What a request carries to ApiManager.parseResult: its name and address.
 */
public class RequestAttributes {

	private final String requestName;

	private final String url;

	public RequestAttributes(String requestName, String url) {
		this.requestName = requestName;
		this.url = url;
	}

	public String getRequestName() {
		return requestName;
	}

	public String getUrl() {
		return url;
	}
}
