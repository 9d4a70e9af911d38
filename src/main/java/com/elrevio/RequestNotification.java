package com.elrevio;

import java.util.HashMap;

/**
 * What an observer receives: the notification's name and the values that come with it.
 */
public class RequestNotification {

	private final String requestName;

	private final HashMap<String, Object> values;

	public RequestNotification(String requestName, HashMap<String, Object> values) {
		this.requestName = requestName;
		this.values = values;
	}

	public String getRequestName() {
		return requestName;
	}

	public HashMap<String, Object> getValues() {
		return values;
	}
}
