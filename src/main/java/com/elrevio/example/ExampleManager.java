package com.elrevio.example;

import com.elrevio.ApiManager;
import com.elrevio.ObservingService;
import com.elrevio.RequestAttributes;
import com.elrevio.RequestNotification;
import com.elrevio.Utilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Example manager: requests the list of repositories and posts reposSuccess, reposFail or reposBad.
 * The address is the system property elrevio.reposUrl.
 */
public class ExampleManager implements ApiManager {

	public static final String REPOS_URL_PROPERTY = "elrevio.reposUrl";

	private Observer observer;

	public void setObserver(Observer observer) {
		this.observer = observer;
	}

	public void addObserver(String name) {
		ObservingService.getInstance().addObserver(name, observer);
	}

	public void getRepos() {
		final RequestAttributes attributes = new RequestAttributes("repos",
				System.getProperty(REPOS_URL_PROPERTY, "http://127.0.0.1:8080/repos"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpGet get;
				try {
					get = new HttpGet(attributes.getUrl());
				} catch (IllegalArgumentException e) {
					post(badNotification(attributes.getRequestName()), null);
					return;
				}
				HttpClient client = new DefaultHttpClient();
				try {
					ObservingService.getInstance().postNotification(parseResult(client.execute(get), attributes));
				} catch (IOException e) {
					postFailNotification(e.toString(), attributes.getRequestName());
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	private void post(String name, HashMap<String, Object> values) {
		ObservingService.getInstance().postNotification(
				new RequestNotification(name, values == null ? new HashMap<String, Object>() : values));
	}

	@Override
	public void postFailNotification(String error, String requestName) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("error", error);
		post(failNotification(requestName), values);
	}

	@Override
	public String failNotification(String requestName) {
		return requestName + "Fail";
	}

	@Override
	public RequestNotification parseResult(HttpResponse getResponse, RequestAttributes reqAttributes) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		int status = getResponse.getStatusLine().getStatusCode();
		values.put("status", status);
		String body = Utilities.extractStringFromEntity(getResponse.getEntity());
		if (status / 100 != 2 || body == null) {
			return new RequestNotification(failNotification(reqAttributes.getRequestName()), values);
		}
		values.put("result", body);
		return new RequestNotification(successNotification(reqAttributes.getRequestName()), values);
	}

	@Override
	public String badNotification(String requestName) {
		return requestName + "Bad";
	}

	@Override
	public String successNotification(String requestName) {
		return requestName + "Success";
	}
}
