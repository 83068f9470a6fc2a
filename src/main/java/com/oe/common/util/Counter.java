package com.oe.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class Counter<T> {
	private HashMap<T, AtomicInteger> map = new HashMap<>();

	public void count(T obj) {
		// Creates the counter on first sight, so every key in the map has a count of at least 1.
		map.putIfAbsent(obj, new AtomicInteger(0));
		map.get(obj).incrementAndGet();
	}

	/**
	 * Returns the key with the strictly highest count; empty if nothing was counted or two or more
	 * keys tie, e.g. {a=2, b=2} gives empty, {a=3, b=2} gives a.
	 */
	public Optional<T> singleMajority() {
		int maxCount = 0;
		T maxCountedObj = null;
		for (Map.Entry<T, AtomicInteger> entry: map.entrySet()) {
			if (entry.getValue().get() > maxCount) {
				maxCount = entry.getValue().get();
				maxCountedObj = entry.getKey();
			}
		}

		if (maxCountedObj == null) {
			return Optional.empty();
		}

		// Check that no other value has the same max count
		int numberOfEqualMaxValues = 0;
		for (AtomicInteger ai: map.values()) {
			if (ai.get() == maxCount) {
				numberOfEqualMaxValues++;
			}
		}

		if (numberOfEqualMaxValues > 1) {
			return Optional.empty();
		}
		return Optional.of(maxCountedObj);
	}

	/**
	 * Return all elements that have max count. If there is a majority,
	 * then you have only one element.
	 * @return All elements with max count.
	 */
	public List<T> pluralities() {
		ArrayList<T> result = new ArrayList<>();
		int maxCount = 0;
		for (Map.Entry<T, AtomicInteger> entry: map.entrySet()) {
			if (entry.getValue().get() > maxCount) {
				maxCount = entry.getValue().get();
			}
		}

		// No element was counted, so the list stays empty.
		if (maxCount == 0) {
			return result;
		}

		for (Map.Entry<T, AtomicInteger> entry: map.entrySet()) {
			if (entry.getValue().get() == maxCount) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	/**
	 * Return all elements that have more than one counter.
	 * @return All elements with counter higher than 1.
	 */
	public List<T> duplicates() {
		List<T> result = new ArrayList<>();
		for (Map.Entry<T, AtomicInteger> entry: map.entrySet()) {
			// Keys counted twice or more.
			if (entry.getValue().get() >= 2) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	public boolean contains(T value) {
		return map.containsKey(value);
	}

	public List<T> listMissing(Collection<T> values) {
		List<T> list = new ArrayList<>();
		// Returns values never passed to count, in input order, duplicates kept.
		for (T v: values) { if (!map.keySet().contains(v)) {list.add(v);} }
		return list;
	}
}
