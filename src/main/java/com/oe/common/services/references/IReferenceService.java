/*
 * Generic client for reference lists read from the server under "v1/" plus a name each
 * implementation supplies. getList fetches the whole list in a background CommonTask and passes it
 * to a callback, while getByID fetches one item on the caller's thread. Each JSON object becomes
 * an instance of the type argument T, which is found by reflection on the implementing class.
 */
package com.oe.common.services.references;

import com.oe.common.model.references.CommonReference;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.TaskUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IReferenceService<T extends CommonReference> {
	final Logger log = LoggerFactory.getLogger(RestClient.class);
	final RestClient client = RestClient.getInstance();

	public String getRefName();

	public default String getApiUrl() {
		return "v1/" + getRefName();
	}

	/**
	 * Returns at once. The callback runs from onSucceeded on the JavaFX application thread, and it
	 * does not run at all if call() throws.
	 */
	public default void getList(Consumer<List<T>> callback) throws Exception {
		CommonTask<List<T>> task =  new CommonTask<List<T>>(getClass().getSimpleName(), "get_list", getRefName()) {
			@Override
			protected List<T> call() throws Exception {
				LoginTaskUtil.freshenAuthenticated();
				Class<T> referenceClass = getReferenceClass();
				List<T> res = new ArrayList<T>();
				Response response = client.buildRequest(IReferenceService.this.getApiUrl()).get();
				String result = HttpUtil.getResult(response);
				// A body that is not a JSON array yields an empty list.
				if (result.startsWith("[")) {
					JSONArray array = new JSONArray(result);
					array.forEach(obj -> {
						JSONObject json = (JSONObject) obj;
						try {
							res.add(createReferenceInstance(json));
						} catch (InstantiationException | IllegalAccessException | InvocationTargetException
								| NoSuchMethodException e) {
							// An element that cannot be constructed is logged and skipped.
							log.error("Error instantiating reference class: " + referenceClass.getName(), e);
						}
					});
				}
				return res;
			}
		};
		task.setOnSucceeded((event) -> {
			if (callback != null)
				callback.accept(task.getValue());
		});
		TaskUtil.start(task);
	}

	public default T getByID(long id) {
		try {
			LoginTaskUtil.freshenAuthenticated();
			// ID 42 on the "roles" service requests "v1/roles/42". Any failure is logged and
			// returns null.
			String result = HttpUtil.getResult(client.buildRequest(getApiUrl() + "/" + id).get());
			return createReferenceInstance(new JSONObject(result));
		} catch (Exception e) {
			log.error("Error getting reference by ID for class " + getReferenceClass().getName(), e);
			return null;
		}
	}

	public default Class<T> getReferenceClass() {
		// Starts with the first direct interface, then takes the last one parameterized on
		// IReferenceService. The runtime class itself must declare IReferenceService<X>; for
		// example, RoleReferenceService gives RoleReference.
		Type type = getClass().getGenericInterfaces()[0];
		for (int i = 0; i < getClass().getGenericInterfaces().length; i++) {
			if (getClass().getGenericInterfaces()[i] instanceof ParameterizedType
					&& ((ParameterizedType) getClass().getGenericInterfaces()[i]).getRawType()
							.equals(IReferenceService.class)) {
				type = getClass().getGenericInterfaces()[i];
			}
		}
		return (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
	}

	public default T createReferenceInstance(JSONObject json) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, InstantiationException {
		// T needs a public constructor taking a JSONObject, or getConstructor throws
		// NoSuchMethodException.
		return getReferenceClass().getConstructor(JSONObject.class).newInstance(json);
	}

	public default T createReferenceInstance(String string) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, InstantiationException {
		return getReferenceClass().getConstructor(String.class).newInstance(string);
	}
}
