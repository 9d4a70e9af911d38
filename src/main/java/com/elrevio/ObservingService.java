package com.elrevio;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Registry through which a manager's notifications reach their observers, by notification name.
 */
public class ObservingService {

	private static ObservingService instance;

	private final HashMap<String, NamedObservable> observables = new HashMap<String, NamedObservable>();

	public static synchronized ObservingService getInstance() {
		if (instance == null) {
			instance = new ObservingService();
		}
		return instance;
	}

	public synchronized void addObserver(String notificationName, Observer observer) {
		NamedObservable observable = observables.get(notificationName);
		if (observable == null) {
			observable = new NamedObservable();
			observables.put(notificationName, observable);
		}
		observable.addObserver(observer);
	}

	public synchronized void removeObserver(String notificationName, Observer observer) {
		NamedObservable observable = observables.get(notificationName);
		if (observable != null) {
			observable.deleteObserver(observer);
		}
	}

	/**
	 * Hands the notification to every observer of its request name.
	 */
	public void postNotification(RequestNotification notification) {
		NamedObservable observable;
		synchronized (this) {
			observable = observables.get(notification.getRequestName());
		}
		if (observable != null) {
			observable.notifyWith(notification);
		}
	}

	private static class NamedObservable extends Observable {

		void notifyWith(Object data) {
			setChanged();
			notifyObservers(data);
		}
	}
}
