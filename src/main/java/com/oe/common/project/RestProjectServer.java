/*
 * Maps project file operations onto a REST files resource and S3 storage URLs, wrapping each
 * operation in a JavaFX Task whose call() does the network work. Every public Task-returning
 * method runs client.checkLogin() right away, before the Task exists, so NotLoggedInException
 * reaches the caller directly, while the requests run only when the Task is run. Uploads take
 * three steps: register metadata to get a storage url, PUT the bytes there, then confirm through
 * /{id}/uploaded. Files have companion "-attach" folders beside them that renameEntry and
 * copyEntry carry along. Many failures come back as a ServerResponse holding a 500 Response with a
 * "reason" header rather than as exceptions.
 */
package com.oe.common.project;

import com.oe.common.Const;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IConstService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javafx.concurrent.Task;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestProjectServer implements ProjectServer {

    final private static Logger log = LoggerFactory.getLogger(RestProjectServer.class);

    /**
     * Base resource path, relative to the client's root; every request is built from it, with
     * "/{id}" or "/{id}/uploaded" appended for single entries.
     */
    private static String api_url = "v1/files";
    /**
     * The shared RestClient singleton builds every request and holds the login state that
     * checkLogin tests.
     */
    private RestClient client;
    /**
     * Supplies the document suffix that copyEntry strips to derive attach folder names.
     */
    private IConstService constService;

    public RestProjectServer() {
        this.client = RestClient.getInstance();
        this.constService = ServiceUtil.get(IConstService.class);
    }

    /**
     * Lists /users/{userID}/{project} and keeps only entries whose file_type is "file", so
     * subfolders such as attach folders are left out; a non-200 status yields a ServerResponse
     * with a null value.
     */
    @Override
    public Task<ServerResponse<List<JSONObject>>> retrieveEntries(String userID, String project) throws NotLoggedInException {
        client.checkLogin();

        return new Task<ServerResponse<List<JSONObject>>>() {
            @Override
            protected ServerResponse<List<JSONObject>> call() throws Exception {
                Response response = getList("/users/" + userID + "/" + project, null);
                // Only exactly 200 counts as success here; any other status, including other 2xx
                // codes, takes the value-less branch.
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    JSONArray list = new JSONArray(response.readEntity(String.class));
                    List<JSONObject> res = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jsonObject = list.getJSONObject(i);
                        // getString throws a JSONException when file_type is absent, and with no
                        // catch in this Task that fails the whole Task.
                        if (jsonObject.getString("file_type").equals("file")) {
                            res.add(jsonObject);
                        }
                    }
                    return new ServerResponse<>(response, res);
                } else {
                    return new ServerResponse<List<JSONObject>>(response);
                }
            }
        };
    }

    /**
     * Sends a GET on api_url with a "path" query parameter and, when non-null, a "filter"
     * parameter; renameEntry and getAttachesList use the filter to pick out one named folder, e.g.
     * getList("/users/7/proj", "a-attach").
     */
    private Response getList(String path, String filter) throws NotLoggedInException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("path", path);
        if (filter != null) {
            params.put("filter", filter);
        }

        return client.buildRequest(api_url, params).get();
    }

    /**
     * Registers a new entry under /users, then, when stream is non-null, uploads its bytes and
     * confirms them; path may end with the platform separator plus entryName, and that tail is
     * dropped.
     */
    @Override
    public Task<ServerResponse<String>> sendEntry(String path, String entryName, String hash, InputStream stream, String type) throws NotLoggedInException {
        client.checkLogin();
        return new Task<ServerResponse<String>>() {
            @Override
            protected ServerResponse<String> call() throws Exception {

                MultivaluedMap<String, String> map = new MultivaluedStringMap();
                // With "\" as the separator, path "7\proj\a.doc" and entryName "a.doc" give
                // "7\proj", which the next lines turn into "/users/7/proj"; a path that lacks that
                // tail is kept whole.
                String usePath = StringUtils.removeEnd(path, File.separator + entryName);
                // Prevents "/users//..." when the path already starts with a slash.
                String slash = usePath.startsWith("/") ? "" : "/";
                // The regex "\\\\" matches one backslash, so Windows separators become URL
                // slashes.
                map.putSingle("path", "/users" + slash + usePath.replaceAll("\\\\", "/"));
                map.putSingle("filename", entryName);
                map.putSingle("file_type", type);
                map.putSingle("content_hash", hash);
                try {
                    // POST the form that creates the record; the body is parsed as JSON before the
                    // status is checked, so a non-JSON error body throws and lands in the catch
                    // below.
                    Response post = client.buildRequest(api_url).post(Entity.form(new Form(map)));

                    JSONObject jsonObject = new JSONObject(post.readEntity(String.class));
                    // A non-2xx status becomes an exception carrying the reason phrase, which the
                    // catch turns into a 500 with that phrase as "reason".
                    if (!post.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                        throw new Exception(post.getStatusInfo().getReasonPhrase());
                    } if (jsonObject.has("error")) {
                        throw new Exception(jsonObject.getString("error"));
                    } else {
                        // A null stream means "register only": copyEntry uses this to create
                        // entries that reuse an existing content hash, and the result is a bare
                        // 200 with no value.
                        if(stream != null) {
                            String s3Url = jsonObject.getString("url");
                            try {
                                // Upload the raw bytes to the storage url returned by the create
                                // call.
                                Response s3response = client.createS3Target(s3Url).request(MediaType.APPLICATION_OCTET_STREAM).put(Entity.entity(stream, MediaType.APPLICATION_OCTET_STREAM));
                                log.info("Sent " + entryName + " with response: " + s3response);
                                // Only a 200 from storage leads on to the confirm step; any other
                                // storage response is handed back as the result.
                                if (s3response.getStatus() == Response.Status.OK.getStatusCode()) {
                                    // Finish point
                                    MultivaluedMap<String, String> m = new MultivaluedStringMap();
                                    // The server-assigned numeric id from the create response
                                    // names the record to confirm.
                                    String id = String.valueOf(jsonObject.getInt("id"));
                                    m.putSingle("id", id);
                                    m.putSingle("content_hash", hash);
                                    // Confirm the upload, sending the id and content hash again.
                                    Response uploadedResponse = client.buildRequest(api_url + "/" + id + "/uploaded").put(Entity.form(new Form(m)));

                                    JSONObject j = new JSONObject(uploadedResponse.readEntity(String.class));
                                    if (j.has("error")) {
                                        throw new Exception(j.getString("error"));
                                    } else {
                                        // The result pairs the original POST response with the
                                        // confirm call's JSON body as a string.
                                        return new ServerResponse<>(post, j.toString());
                                    }
                                } else {
                                    return new ServerResponse<String>(s3response);
                                }
                            } finally {
                                // The stream is closed here whether the upload succeeds, fails or
                                // throws, so callers must not reuse it afterwards.
                                stream.close();
                            }
                        } else {
                            return new ServerResponse<String>(Response.ok().build());
                        }
                    }
                } catch (Exception ex) {
                    log.error("Error sending entry", ex);
                    // The exception message travels in the "reason" header of a synthetic 500
                    // response.
                    return new ServerResponse<String>(Response.serverError().header("reason", ex.getMessage()).build());
                }
            }
        };
    }

    /**
     * Replaces the content of an existing entry: a PUT on /{id} returns a fresh storage url, then
     * the bytes are uploaded and confirmed as in sendEntry; there is no null-stream branch here,
     * so the stream is always sent and then closed.
     */
    @Override
    public Task<ServerResponse<String>> updateEntry(String id, String hash, InputStream stream) throws NotLoggedInException {
        client.checkLogin();
        return new Task<ServerResponse<String>>() {
            @Override
            protected ServerResponse<String> call() throws Exception {

                MultivaluedMap<String, String> map = new MultivaluedStringMap();
                map.putSingle("id", id);
                map.putSingle("content_hash", hash);
                try {
                    Response put = client.buildRequest(api_url + "/" + id).put(Entity.form(new Form(map)));

                    // Unlike sendEntry, the HTTP status of this PUT is not checked; only an
                    // "error" key or a missing "url" (a JSONException) stops the flow.
                    JSONObject jsonObject = new JSONObject(put.readEntity(String.class));
                    if (jsonObject.has("error")) {
                        throw new Exception(jsonObject.getString("error"));
                    } else {
                        String s3Url = jsonObject.getString("url");
                        try {
                            Response s3response = client.createS3Target(s3Url).request(MediaType.APPLICATION_OCTET_STREAM).put(Entity.entity(stream, MediaType.APPLICATION_OCTET_STREAM));
                            if (s3response.getStatus() == Response.Status.OK.getStatusCode()) {
                                // Finish point
                                MultivaluedMap<String, String> m = new MultivaluedStringMap();
                                m.putSingle("id", id);
                                m.putSingle("content_hash", hash);
                                Response uploadedResponse = client.buildRequest(api_url + "/" + id + "/uploaded").put(Entity.form(new Form(m)));

                                JSONObject j = new JSONObject(uploadedResponse.readEntity(String.class));
                                if (j.has("error")) {
                                    throw new Exception(j.getString("error"));
                                } else {
                                    // Here the confirm response, not the initial PUT, is paired
                                    // with the returned JSON.
                                    return new ServerResponse<>(uploadedResponse, j.toString());
                                }
                            } else {
                                return new ServerResponse<String>(s3response);
                            }
                        } finally {
                            stream.close();
                        }
                    }
                } catch (Exception ex) {
                    // The exception object itself is passed as the header value, not its message.
                    return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
                }
            }
        };
    }


    /**
     * Renames or moves the entry by id, then applies the same rename and move to its "-attach"
     * folder if one exists; a null newPath keeps the current location.
     */
    @Override
    public Task<ServerResponse<String>> renameEntry(String id, String oldName, String newName, String newPath)
            throws NotLoggedInException {
        client.checkLogin();
        return new Task<ServerResponse<String>>() {
            @Override
            protected ServerResponse<String> call() throws Exception {
                MultivaluedMap<String, String> map = new MultivaluedStringMap();
                map.putSingle("id", id);
                map.putSingle("filename", newName);
                if (newPath != null) {
                    // Only a leading slash is added here, with no "/users" prefix as sendEntry
                    // adds.
                    map.putSingle("path", "/" + newPath.replaceAll("\\\\", "/"));
                }

                try {
                    // The attach folder stands beside the entry, so it is looked up where the entry
                    // is before a move, and moved along with it.
                    String oldPath = new JSONObject(client.buildRequest(api_url + "/" + id).get().readEntity(String.class)).getString("path");
                    Response put = client.buildRequest(api_url + "/" + id).put(Entity.form(new Form(map)));

                    JSONObject jsonObject = new JSONObject(put.readEntity(String.class));
                    if (jsonObject.has("error")) {
                        throw new Exception(jsonObject.getString("error"));
                    }
                    // The filter is the document name that FileUtil.extractDocumentName derives
                    // from oldName, plus "-attach", looked up in the pre-move folder.
                    Response resp = getList(oldPath, FileUtil.extractDocumentName(oldName) + "-attach");
                    String res = resp.readEntity(String.class);
                    // No match means the entry has no attach folder and only the entry itself is
                    // renamed; when there are several matches only the first is renamed.
                    if (new JSONArray(res).length() > 0) {
                        JSONObject attachDir = new JSONArray(res).getJSONObject(0);
                        int attachDirID = attachDir.getInt("id");

                        map = new MultivaluedStringMap();
                        map.putSingle("id", String.valueOf(attachDirID));
                        // The attach folder takes its name from newName, so it stays paired with
                        // the renamed entry.
                        map.putSingle("filename", FileUtil.extractDocumentName(newName) + "-attach");
                        if (newPath != null) {
                            map.putSingle("path", "/" + newPath.replaceAll("\\\\", "/"));
                        }
                        Response attachFolderRenameResp = client.buildRequest(api_url + "/"  + String.valueOf(attachDirID)).put(Entity.form(new Form(map)));
                        JSONObject resJson = new JSONObject(attachFolderRenameResp.readEntity(String.class));
                        if (resJson.has("error")) {
                            throw new Exception(resJson.getString("error"));
                        }
                    }
                    // The entry's PUT response is returned even when an attach folder was renamed
                    // too.
                    return new ServerResponse<>(put, jsonObject.toString());
                } catch (Exception ex) {
                    return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
                }
            }
        };
    }

    /**
     * Copies an entry by registering a new record with the same content hash, so no bytes are
     * uploaded, then copies the children of the source's attach folder, or of the project folder
     * for non-file entries, one subfolder level deep.
     */
    @Override
    public Task<ServerResponse<String>> copyEntry(ProjectEntry entry, String newName, String newPath) throws NotLoggedInException {
        client.checkLogin();
        return new Task<ServerResponse<String>>() {
            @Override
            protected ServerResponse<String> call() throws Exception {

                if(entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
                    // run() runs the nested Task on the current thread; its result is ignored, so
                    // a failed create does not stop the copy of children.
                    sendEntry(newPath.replaceAll("\\\\", "/"), newName, entry.getHash(), null, "file").run();
                } else {
                    // For a non-file entry, a project named newName is created under newPath, the
                    // target user.
                    sendProject(newPath, newName).run();
                }
                // Source children path; e.g. if the doc suffix were ".doc", entry path
                // "7/proj/a.doc" would become "/users/7/proj/a-attach", while a path lacking the
                // suffix just gains "-attach".
                String entryPath = "/users/" + entry.getPathToEntry(false).toString().replaceAll("\\\\", "/");
                // Non-file entries keep their own folder path, so the project's direct children
                // are what gets copied.
                if(entry.getEntryType().equals(ProjectEntry.EntryType.FILE)){
                    entryPath = StringUtils.removeEndIgnoreCase(entryPath, constService.getDocSuffix()) + "-attach";
                }
                // No "/users" prefix here because sendEntry adds it; e.g. newPath "8/proj" and
                // newName "a.doc" give "8/proj/a-attach" when the suffix is ".doc".
                String newEntryPath = newPath + "/" + newName;
                if(entry.getEntryType().equals(ProjectEntry.EntryType.FILE)){
                    newEntryPath = StringUtils.removeEndIgnoreCase(newEntryPath, constService.getDocSuffix()) + "-attach";
                }
                // If this listing fails, nothing further is copied and that response is returned.
                Response response = getList(entryPath, null);
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    JSONArray list = new JSONArray(response.readEntity(String.class));
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jsonObject = list.getJSONObject(i);
                        // A null content_hash becomes "0", the same hash sendProject uses for
                        // directories.
                        sendEntry(newEntryPath, jsonObject.getString("filename"), jsonObject.get("content_hash") == JSONObject.NULL ? "0" : (String)jsonObject.get("content_hash"), null, jsonObject.getString("file_type")).run();
                        // A subfolder's own entries are copied as well, but folders inside it are
                        // only recreated, not descended into.
                        if (jsonObject.getString("file_type").equals("directory")) {
                            // The subfolder is listed by joining the server-reported path and
                            // filename fields.
                            Response attachesResp = getList(jsonObject.getString("path") + "/"+ jsonObject.getString("filename"), null);
                            JSONArray attaches = new JSONArray(attachesResp.readEntity(String.class));
                            for(int j = 0; j < attaches.length(); j++){
                                JSONObject attach = attaches.getJSONObject(j);
                                sendEntry(newEntryPath + "/" + jsonObject.getString("filename"), attach.getString("filename"), attach.get("content_hash") == JSONObject.NULL ? "0" : (String)attach.get("content_hash"), null, attach.getString("file_type")).run();
                            }
                        }
                    }
                }
                // Only the source listing response is returned, with no value; the results of the
                // individual copies are discarded.
                return new ServerResponse<String>(response);
            }
        };
    }

    /**
     * Reads the entry's metadata to get a storage url, then GETs the bytes from there; the stream
     * is returned open, and nothing here closes it.
     */
    @Override
    public Task<ServerResponse<InputStream>> retrieveEntry(String id) throws NotLoggedInException {
        client.checkLogin();
        return new Task<ServerResponse<InputStream>>() {
            @Override
            protected ServerResponse<InputStream> call() throws Exception {
                Response response = client.buildRequest(api_url + "/" + id).get();
                // Any non-200 metadata status is returned as is; an "error" key throws, and with
                // no catch here that fails the Task.
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {

                    JSONObject jsonObject = new JSONObject(response.readEntity(String.class));
                    if (jsonObject.has("error")) {
                        throw new Exception(jsonObject.getString("error"));
                    } else {
                        String s3url = jsonObject.getString("url");
                        log.info("Retrieving " + id + " from S3 storage");
                        Response resp = client.createS3Target(s3url).request().get();
                        if (resp.getStatus() == Response.Status.OK.getStatusCode()) {
                            InputStream stream = resp.readEntity(InputStream.class);
                            if(stream != null) {
                                log.info("Retrieving " + id + " successfull " + resp.toString());
                                // The stream is paired with the metadata response, not the storage
                                // response.
                                return new ServerResponse<>(response, stream);
                            } else {
                                log.info("Retrieving " + id + " failed " + resp.toString());
                                // A 200 from storage with no body becomes a synthetic 500 carrying
                                // an explicit reason.
                                return new ServerResponse<InputStream>(Response.serverError().header("reason", "Can't receive file from S3 storage").build());
                            }
                        } else {
                            return new ServerResponse<InputStream>(resp);
                        }
                    }
                } else {
                    return new ServerResponse<InputStream>(response);
                }

            }
        };
    }

    /**
     * Returns a raw ServerResponse around the DELETE response whatever its status; callers must
     * read getResponse() to learn the outcome.
     */
    @Override
    public Task<ServerResponse> removeEntry(String id) throws NotLoggedInException {
        client.checkLogin();
        return new Task<ServerResponse>() {
            @Override
            protected ServerResponse call() throws Exception {
                try {
                    Response delete = client.buildRequest(api_url + "/" + id).delete();
                    return new ServerResponse(delete);
                } catch (Exception ex) {
                    return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
                }
            }
        };
    }

    @Override
    public Task<ServerResponse<List<JSONObject>>> loadProjectsList(String userID) throws NotLoggedInException {
        client.checkLogin();
        return new Task<ServerResponse<List<JSONObject>>>() {
            @Override
            protected ServerResponse<List<JSONObject>> call() throws Exception {
                HashMap<String, String> params = new HashMap<>();
                // userID "7" gives "/users/7"; null gives "/users".
                params.put("path", "/users" + (userID != null ? "/" + userID : ""));
                try {
                    Response response = client.buildRequest(api_url, params).get();
                    if (response.getStatus() == Response.Status.OK.getStatusCode()) {

                        JSONArray list = new JSONArray(response.readEntity(String.class));
                        List<JSONObject> folders = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject jsonObject = list.getJSONObject(i);
                            // Without a user, keep only numeric user folders and the samples project
                            String filename = jsonObject.getString("filename");
                            // With a null userID, folders "42" and the samples project are kept
                            // and folder "abc" is dropped; with a userID every folder is kept;
                            // entries that are not directories are dropped in both cases.
                            if (jsonObject.getString("file_type").equals("directory") &&
                                    (userID != null || StringUtils.isNumeric(filename) ||
                                            filename.equals(Const.SAMPLES_PROJECT_NAME))) {
                                folders.add(jsonObject);
                            }
                        }
                        return new ServerResponse<>(response, folders);
                    } else {
                        return new ServerResponse<>(response);
                    }
                } catch (Exception ex) {
                    return new ServerResponse<List<JSONObject>>(Response.serverError().header("reason", ex).build());
                }
            }
        };
    }

    @Override
    public Task<ServerResponse<String>> sendProject(String userID, String project) throws NotLoggedInException {
        client.checkLogin();

        MultivaluedMap<String, String> map = new MultivaluedStringMap();
        map.putSingle("path", "/" + userID);
        map.putSingle("filename", project);
        map.putSingle("file_type", "directory");
        map.putSingle("content_hash", "0");
        return new Task<ServerResponse<String>>() {
            @Override
            protected ServerResponse<String> call() throws Exception {
                try {
                    Response post = client.buildRequest(api_url).post(Entity.form(new Form(map)));
                    // The body is returned as the value whatever the status, so callers must check
                    // the response.
                    return new ServerResponse<>(post, post.readEntity(String.class));
                } catch (Exception ex) {
                    return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
                }
            }
        };
    }

    @Override
    public Task<ServerResponse<List<JSONObject>>> getAttachesList(String path) throws NotLoggedInException {
        client.checkLogin();

        return new Task<ServerResponse<List<JSONObject>>>() {
            @Override
            protected ServerResponse<List<JSONObject>> call() throws Exception {
                Response response = getList("/users/" + path.replaceAll("\\\\", "/"), null);
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    List<JSONObject> res = new ArrayList<>();
                    // path needs at least two name components, because getParent() returns null
                    // for a single name and the resulting exception fails the Task.
                    JSONArray attachFolder = new JSONArray(getList("/users/" + Paths.get(path).getParent().toString().replaceAll("\\\\", "/"), Paths.get(path).getFileName().toString()).readEntity(String.class));
                    if(attachFolder.length() > 0) {
                        res.add(attachFolder.getJSONObject(0));
                    }
                    // Several matches are only logged; the first is still used.
                    if(attachFolder.length() > 1){
                        log.warn("Possible incorrect attach folder structure for file " + path);
                    }
                    // This body belongs to the first listing; the folder lookup above used its own
                    // separate response.
                    JSONArray list = new JSONArray(response.readEntity(String.class));
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jsonObject = list.getJSONObject(i);
                        if (jsonObject.getString("file_type").equals("file")) {
                            res.add(jsonObject);
                        }
                    }
                    return new ServerResponse<>(response, res);
                } else {
                    return new ServerResponse<List<JSONObject>>(response);
                }
            }
        };
    }

    @Override
    public Properties getUsersList() throws NotLoggedInException {
        client.checkLogin();
        return client.getUsers();
    }

    @Override
    public String getCurrentUserID() {
        return Long.toString(LoginContext.inst().getCurrentUserId());
    }
}
