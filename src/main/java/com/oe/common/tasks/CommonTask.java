/*
 * Base for the app's background JavaFX tasks. Each task carries a display name built from an
 * object, an action and an optional ID. Its run wraps the normal Task execution with thread naming
 * and a TaskUtil check that keeps one task from running twice.
 */
package com.oe.common.tasks;

import com.oe.common.services.RestClient;
import com.oe.common.util.TaskUtil;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This class holds common code for all worker tasks.

public abstract class CommonTask<V> extends Task<V> {
	private final static Logger log = LoggerFactory.getLogger(CommonTask.class);
	protected final RestClient client = RestClient.getInstance();

	protected final static String api_url = "/v1/";
	private String objectName = null;
	private String actionName = null;
	private String objectID = null;
	/**
	 * The lock object and the dependency are only stored and returned here.
	 */
	private Object lockObject;
	private CommonTask dependency;

	public CommonTask(String objectName, String actionName, String objectID) {
		this(objectName, actionName);
		this.objectID = objectID;
	}

	public CommonTask(String objectName, String actionName) {
		this.objectName = objectName;
		this.actionName = actionName;
	}

	public void setLockObject(Object lockObject) {
		this.lockObject = lockObject;
	}

	public Object getLockObject() {
		return lockObject;
	}

	/**
	 * For example, ("PropGetAllTask", "request", "all") gives "PropGetAllTask-request-all". A null
	 * ID drops the last part.
	 */
	public String getName() {
		return objectName + "-" + actionName + (objectID == null ? "" : "-" + objectID);
	}

	public CommonTask getDependency() {
		return dependency;
	}

	public void setDependency(CommonTask dependency) {
		this.dependency = dependency;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(getName());
		// Optional delay for debugging.
		TaskUtil.debugDelay();
		// Check if already running.
		if (TaskUtil.alreadyRunning(this)) {
			log.warn("Attempt to start already running task '" + getName() + "'");
			// The duplicate is removed from the schedule and call() never runs, so its success
			// handlers do not fire.
			TaskUtil.removeFromScheduled(this);
			return;
		} else {
			TaskUtil.setRunning(this);
		}
		log.info("Starting " + getName());
		super.run();
		log.info("Finishing " + getName());
	}
}
