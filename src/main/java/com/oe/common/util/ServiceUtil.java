package com.oe.common.util;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the application's services, looked up by type. The library's caller registers its
 * implementations before the classes that read services in their initialisers are loaded.
 * <p>
 * get answers null for an interface or abstract type nobody registered; a concrete class that
 * nobody registered is created once through its no-argument constructor and kept.
 */
public class ServiceUtil {
	private static final Logger log = LoggerFactory.getLogger(ServiceUtil.class);

	/**
	 * ConcurrentHashMap takes no null values, so registering null throws NullPointerException.
	 */
	private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

	public static <T> void register(Class<T> type, T service) {
		// A later registration replaces the earlier one.
		services.put(type, service);
	}

	public static <T> T get(Class<T> type) {
		Object service = services.get(type);
		if (service == null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			try {
				// computeIfAbsent creates at most one instance per type under concurrent calls. A
				// failed creation stores nothing and answers null, so the next get tries again.
				service = services.computeIfAbsent(type, t -> newInstance(type));
			} catch (IllegalStateException e) {
				log.error("Cannot create service " + type.getName(), e);
			}
		}
		return type.cast(service);
	}

	private static Object newInstance(Class<?> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
