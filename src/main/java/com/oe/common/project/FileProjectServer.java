/*
 * Stores project entries as plain files under a local root directory, with each project a
 * subdirectory and each entry a file inside it. sendProject creates a project's directory and
 * sendEntry copies a stream into it, returning the id "project|entry". retrieveEntry and
 * removeEntry split that id on "|" to find the file again. The working operations return JavaFX
 * Tasks whose call() does the file work and reports caught exceptions as a server-error response
 * with the exception in a "reason" header. The other operations return null, and the user list
 * holds one fixed local user.
 */
package com.oe.common.project;

import com.oe.common.services.NotLoggedInException;
import com.oe.common.ui.projects.ProjectEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javafx.concurrent.Task;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class FileProjectServer implements ProjectServer {
	
	private static final Logger log = LoggerFactory.getLogger(FileProjectServer.class);
	
	/**
	 * Root directory; every project and entry path is resolved beneath it.
	 */
	private String localServerPath = null;
	
	public FileProjectServer(String localServerPath) {
		this.localServerPath = localServerPath;
		// Creates the root and any missing parents up front so later tasks can resolve paths under
		// it; the boolean result is ignored.
		new File(localServerPath).mkdirs();
	}
	
	@Override
	public Task<ServerResponse<List<JSONObject>>> retrieveEntries(
			final String userId, final String projectName) {
		return null;

	}

	@Override
	public Task<ServerResponse<String>> sendEntry(final String projectName, 
			final String entryName, final String hash, 
			final InputStream entryStream, final String type) {
		return new Task<ServerResponse<String>>() {

			@Override
			protected ServerResponse<String> call() throws Exception {
				try {
					// Without copy options, Files.copy throws FileAlreadyExistsException if the
					// entry exists, and fails if the project directory was not made first through
					// sendProject; both land in the IOException branch.
					Files.copy(entryStream, Paths.get(localServerPath, projectName, entryName));
					IOUtils.closeQuietly(entryStream);
					// The id joins project and entry with "|": project "Alpha" and entry "a.txt"
					// give "Alpha|a.txt", which retrieveEntry and removeEntry split back apart.
					return new ServerResponse<String>(Response.ok().build(), projectName+"|"+entryName);
				} catch (IOException e) {
					// The stream is closed on both paths, so this task consumes and closes the
					// caller's stream whatever happens.
					IOUtils.closeQuietly(entryStream);
					e.printStackTrace();
					return new ServerResponse<String>(Response.serverError().header("reason", e).build());
				}			}
		};
		
	}

	@Override
	public Task<ServerResponse<String>> updateEntry(final String entryId, final String hash, 
			final InputStream entryStream) {
		return null;
	}
	
	@Override
	public Task<ServerResponse<String>> renameEntry(final String entryId, final String oldEntryName, 
			final String newEntryName, final String newPath) throws NotLoggedInException {
		return null;
	}
	@Override
	public Task<ServerResponse<String>> copyEntry(final ProjectEntry entry, final String newEntryName, 
			final String newPath) throws NotLoggedInException {
		return null;
	}

	@Override
	public Task<ServerResponse<InputStream>> retrieveEntry(final String entryId) {
		return new Task<ServerResponse<InputStream>>() {

			@Override
			protected ServerResponse<InputStream> call() {
				try {
					// split takes a regex, so the pipe is escaped; an id with no "|" gives a
					// one-element array, and split[1] then throws ArrayIndexOutOfBoundsException,
					// which the IOException handler does not catch.
					String[] split = entryId.split("\\|");
					InputStream inputStream = Files.newInputStream(Paths.get(localServerPath, split[0],split[1]) );
					// The opened stream goes to the caller still open; whoever takes the response
					// value must close it.
					return new ServerResponse<InputStream>(Response.ok().build(), inputStream);
				} catch (IOException e) {
					e.printStackTrace();
					return new ServerResponse<InputStream>(Response.serverError().header("reason", e).build());
				}
			}
		};
	}

	@Override
	public Task<ServerResponse> removeEntry(final String entryId) {
		return new Task<ServerResponse>() {

			@Override
			protected ServerResponse call() {
				try {
					String[] split = entryId.split("\\|");
					// deleteIfExists means removing an entry that is already gone still reports
					// ok.
					Files.deleteIfExists(Paths.get(localServerPath, split[0],split[1]) );
					return new ServerResponse<>(Response.ok().build());
				} catch (IOException e) {
					e.printStackTrace();
					return new ServerResponse<>(Response.serverError().header("reason", e).build());
				}
			}
		};
	}

	@Override
	public Task<ServerResponse<List<JSONObject>>> loadProjectsList(String userId) {
		return null;
	}

	@Override
	public Task<ServerResponse<String>> sendProject(final String userId, final String projectName) {
		return new Task<ServerResponse<String>>() {

			@Override
			protected ServerResponse<String> call() throws Exception {
				try {
					Path path = Paths.get(localServerPath, projectName);
					// Because the mkdirs result is ignored, sending a project whose directory
					// already exists still reports ok.
					new File(path.toString()).mkdirs();
					return new ServerResponse<String>(Response.ok().build());
				} catch (Exception e) {
					log.error("Exception sending project", e);
					return new ServerResponse<String>(Response.serverError().header("reason", e).build());
				}
			}
		};
	}

	@Override
	public Task<ServerResponse<List<JSONObject>>> getAttachesList(String path) {
		return null;
	}

	/**
	 * One fixed user whose id "1" matches getCurrentUserID.
	 */
	@Override
	public Properties getUsersList() {
		Properties props = new Properties();
		props.put("1", "Local user");
		return props;
	}

	@Override
	public String getCurrentUserID() {
		return "1";
	}

	

}
