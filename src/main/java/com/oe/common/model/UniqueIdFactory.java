/*
 * Hands out sequential ids per class under one lock, starting each class at 0, with counters that
 * can be cleared or set past an existing maximum.
 */
package com.oe.common.model;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory that issues unique IDs. The scope of uniqueness is the class.
 */
public class UniqueIdFactory {
	private HashMap<Class, AtomicInteger> mapClassToCount = new HashMap<Class, AtomicInteger>();

	public synchronized int getNextId(Class theClass) {
		mapClassToCount.putIfAbsent(theClass, new AtomicInteger(-1));
		return mapClassToCount.get(theClass).incrementAndGet();
	}

	public synchronized void clear() {
		mapClassToCount.clear();
	}

	/**
	 * getNextId after reset(c, 41) returns 42.
	 */
	public synchronized void reset(Class theClass, int maxId) {
		mapClassToCount.put(theClass, new AtomicInteger(maxId));
	}
}
