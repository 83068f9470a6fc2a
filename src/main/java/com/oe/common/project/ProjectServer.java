/*
 * Contract for the storage backend that ProjectPresenter is given; FileProjectServer is one
 * implementation. Most operations return a JavaFX Task, so nothing happens until the caller runs
 * it. The result is a ServerResponse wrapping a JAX-RS Response and, where the call yields one, a
 * value. getUsersList and getCurrentUserID answer directly, without a Task.
 */
package com.oe.common.project;

import com.oe.common.services.NotLoggedInException;
import com.oe.common.ui.projects.ProjectEntry;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javafx.concurrent.Task;

import org.json.JSONObject;

public interface ProjectServer {

	public Task<ServerResponse<List<JSONObject>>> retrieveEntries(final String userId,
			  final String projectName) throws NotLoggedInException;

	public Task<ServerResponse<String>> sendEntry(final String path, 
			  final String entryName, final String hash, final InputStream entryStream, final String type) 
					throws NotLoggedInException;
	
	public Task<ServerResponse<String>> updateEntry(final String entryId, final String hash, 
			final InputStream entryStream) throws NotLoggedInException;

	public Task<ServerResponse<String>> renameEntry(final String entryId,
										 final String oldEntryName, final String newEntryName, final String path)
			  throws NotLoggedInException;

	public Task<ServerResponse<String>> copyEntry(final ProjectEntry entry, final String newEntryName, final String newPath)
			  throws NotLoggedInException;

	public Task<ServerResponse<InputStream>> retrieveEntry(final String entryId) throws NotLoggedInException;

	/**
	 * Returns a raw ServerResponse, so callers get no typed value; FileProjectServer builds it
	 * from the status alone.
	 */
	public Task<ServerResponse> removeEntry(final String entryId) throws NotLoggedInException;

	public Task<ServerResponse<List<JSONObject>>> loadProjectsList(final String userId) 
			throws NotLoggedInException;

	public Task<ServerResponse<String>> sendProject(final String userId, final String project) 
			throws NotLoggedInException;

	public Task<ServerResponse<List<JSONObject>>> getAttachesList(final String path) 
			throws NotLoggedInException;

	/**
	 * Maps user ids to display names, as FileProjectServer's "1" to "Local user" shows.
	 */
	public Properties getUsersList() throws NotLoggedInException;

	/**
	 * The only member declared without NotLoggedInException, so callers need not handle it.
	 */
	public String getCurrentUserID();
}
