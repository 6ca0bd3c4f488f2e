/*
 * Keeps a list of registrations and hands each posted NSNotification to every one that matches.
 * Each registration holds an observer, a method name, a notification name and an optional object
 * filter. Adding and removing lock the center. Delivery collects the matches under the lock and
 * then calls them outside it, so an observer may add or remove registrations while it is being
 * notified.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers notifications to observers by calling observer.methodName(NSNotification) through
 * reflection. A delay of 0 delivers at once on the posting thread; any other delay posts the
 * delivery to the main thread.
 */
public class NSNotificationCenter {

	private static final String TAG = "NSNotificationCenter";
	/**
	 * Created on the first defaultCenter call.
	 */
	private static NSNotificationCenter z_sharedInstance = null;

	private static class Observation {
		final Object observer;
		final String methodName;
		final String name;
		final Object object;

		Observation(Object observer, String methodName, String name, Object object) {
			this.observer = observer;
			this.methodName = methodName;
			this.name = name;
			this.object = object;
		}
	}

	/**
	 * Delivery follows the order in which registrations were added. Adding the same observer and
	 * method twice delivers twice.
	 */
	private final List<Observation> mObservations = new ArrayList<Observation>();

	public static synchronized NSNotificationCenter defaultCenter() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new NSNotificationCenter();
		}
		return z_sharedInstance;
	}

	public synchronized void addObserver(Object observer, String methodName, String name, Object object) {
		mObservations.add(new Observation(observer, methodName, name, object));
	}

	public synchronized void removeObserver(Object observer) {
		// Walks backwards so that removing index i does not shift entries still to be checked. The
		// identity comparison (==) drops every registration of that observer object.
		for (int i = mObservations.size() - 1; i >= 0; i--) {
			if (mObservations.get(i).observer == observer) {
				mObservations.remove(i);
			}
		}
	}

	public void postNotification(final NSNotification notification, long delayMillis) {
		if (delayMillis == 0) {
			deliver(notification);
		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					deliver(notification);
				}
			}, delayMillis);
		}
	}

	private void deliver(NSNotification notification) {
		List<Observation> targets = new ArrayList<Observation>();
		synchronized (this) {
			for (Observation o : mObservations) {
				// A null object filter accepts any posted object. Otherwise equals must hold: a
				// filter of "A" skips a notification carrying "B".
				if (o.name.equals(notification.getName())
						&& (o.object == null || o.object.equals(notification.getObject()))) {
					targets.add(o);
				}
			}
		}
		for (Observation o : targets) {
			try {
				// getMethod finds only public methods, inherited ones included, that take exactly
				// one NSNotification. A missing or non-public method falls to the second catch and
				// is only logged.
				Method method = o.observer.getClass().getMethod(o.methodName, NSNotification.class);
				method.invoke(o.observer, notification);
			} catch (InvocationTargetException e) {
				Log.e(TAG, "Observer " + o.methodName + " failed on " + notification.getName(), e.getCause());
			} catch (Exception e) {
				Log.e(TAG, "Cannot deliver " + notification.getName() + " to " + o.methodName, e);
			}
		}
	}
}
