package com.oe.common.model.references;

import org.json.JSONObject;

/**
 * A named reference from the server: an id and a name. An id of 0 means not stored yet.
 */
public class CommonReference {
	private long id;
	private String name;

	public CommonReference() {
	}

	public CommonReference(String name) {
		this.name = name;
	}

	/**
	 * The Long is unboxed, so a null id throws NullPointerException.
	 */
	public CommonReference(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public CommonReference(JSONObject obj) {
		// A missing id reads as 0 (not stored) and a missing name as "".
		this(obj.optLong("id"), obj.optString("name"));
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
