package com.elrevio.example;

import android.util.Log;

import com.elrevio.ObservingService;
import com.elrevio.RequestNotification;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Example class for test purposes
 */
public class ExampleClient implements Observer {

	ExampleManager _manager;

	public ExampleClient() {
		_manager = new ExampleManager();

		// Register this client and the notifications it listens to
		_manager.setObserver(this);
		// Each name registered here matches a branch tested in update().
		_manager.addObserver("reposSuccess");
		_manager.addObserver("reposFail");
		_manager.addObserver("reposBad");

		_manager.addObserver("imageSuccess");
		_manager.addObserver("imageFail");
		_manager.addObserver("imageBad");
		_manager.addObserver("uploadProgressNotification");

		// The request starts only after every name is registered.
		_manager.getRepos();
		
	}

	/**
	 * Here receives the observable from the manager. It can process them
	 * in any type of logic that is necessary
	 */
	public void update(Observable observable, Object data) {

		// Assumes every delivered object is a RequestNotification; anything else throws
		// ClassCastException.
		RequestNotification response = (RequestNotification) data;

		String observerID = response.getRequestName();

		// Dispatch is by request name; a null name throws NullPointerException here.
		if (observerID.equals("reposSuccess")) {
			// This statement is an example of this app subscribing to an
			// observer and unsubscribing when it receives it only once (this is
			// a good way to observe without flooding an applicaiton with lots
			// of objects)

			ObservingService.getInstance().removeObserver("reposSuccess", this);

		} else if (observerID.equals("reposBad")) {
		} else if (observerID.equals("reposFail")) {
		} else if (observerID.equals("imageSuccess")) {

		} else if (observerID.equals("imageBad")) {
		} else if (observerID.equals("imageFail")) {
		} else if (observerID.equals("uploadProgressNotification")) {
			// updates progress notification
			HashMap<String, Object> values = response.getValues();
			// Unboxing throws NullPointerException if "progress" is missing, and the value must be
			// an Integer.
			int progress = (Integer) values.get("progress");
			Log.d("progress", "" + progress + "%");

		}
	}

}
