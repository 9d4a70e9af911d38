package com.elrevio;

import org.apache.http.HttpResponse;

/**
 * Api manager interface. This is where the Api Manager must define how the error process is done
 */
public interface ApiManager {

	/**
	 * Postfail notification. When a request has failed, override this method to create custom behavior. This is also
	 * helpful to post issues in a backend system
	 * 
	 * @param error
	 * @param requestName
	 */
	void postFailNotification(String error, String requestName);

	/**
	 * Fail notification. When a request has failed, override this method to handle response. This can also be useful
	 * for testing for example
	 * 
	 * @param requestName
	 * @return
	 */
	String failNotification(String requestName);

	/**
	 * Parse result. When an http request has succeeded, this method handles parsing and provides base response
	 * for the response object
	 * 
	 * @param getResponse
	 * @param reqAttributes
	 * 
	 * @return
	 */
	RequestNotification parseResult(HttpResponse getResponse, RequestAttributes reqAttributes);

	/**
	 * Bad notification. This is a notification that informs the Client app that a bad url was specified
	 * 
	 * @param requestName
	 * @return
	 */
	String badNotification(String requestName);

	/**
	 * Success notification. when a request has a success
	 * 
	 * @param requestName
	 * @return
	 */
	String successNotification(String requestName);

}
