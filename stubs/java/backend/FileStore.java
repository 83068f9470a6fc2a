package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The files part of the backend stand-in: an in-memory tree under {@code /users}, file contents
 * kept by md5 (so a record created with an existing hash, as the client's copy does, has content
 * without an upload), and the short-lived storage URLs handed out for upload and download.
 */
public final class FileStore {

    private static final Logger log = LoggerFactory.getLogger(FileStore.class);

    static final String USERS = "users";
    private static final String DIRECTORY = "directory";
    private static final String FILE = "file";
    private static final Duration URL_LIFETIME = Duration.ofHours(1);

    /** One node of the tree; the root has no parent and an empty name. */
    private static final class Entry {
        final int id;
        final boolean dir;
        final Instant createdAt = Instant.now();
        final Map<String, Entry> children = new TreeMap<>();
        final Map<String, JSONObject> properties = new LinkedHashMap<>();
        Entry parent;
        String name;
        String hash;
        Instant updatedAt = createdAt;

        Entry(int id, Entry parent, String name, boolean dir, String hash) {
            this.id = id;
            this.parent = parent;
            this.name = name;
            this.dir = dir;
            this.hash = hash;
        }

        String fullPath() {
            return parent == null ? "" : parent.fullPath() + "/" + name;
        }

        String parentPath() {
            return parent == null || parent.parent == null ? "/" : parent.fullPath();
        }
    }

    /** A storage URL: an upload for a file (data arrives with the PUT) or a download of a blob. */
    private static final class Ticket {
        final int fileId;
        final String hash;
        final boolean upload;
        final Instant expiresAt = Instant.now().plus(URL_LIFETIME);
        byte[] data;

        Ticket(int fileId, String hash, boolean upload) {
            this.fileId = fileId;
            this.hash = hash;
            this.upload = upload;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String storageUrl;
    private final String samplesName;
    private final Map<Integer, Entry> byId = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Entry root;
    private final Entry users;
    private int nextId = 1;

    /**
     * @param storageUrl  absolute URL prefix of the storage URLs, e.g. {@code http://127.0.0.1:8765/storage/}
     * @param samplesName folder name of the samples project, {@code /users/<samplesName>}
     */
    FileStore(String storageUrl, String samplesName) {
        this.storageUrl = storageUrl;
        this.samplesName = samplesName;
        root = new Entry(0, null, "", true, "0");
        users = add(root, USERS, true, "0");
    }

    // ---------------------------------------------------------------- API operations

    /** {@code GET v1/files?path=&filter=}: the children of a folder; a missing folder has none. */
    synchronized JSONArray list(String path, String filter) {
        Entry dir = resolveForReading(segments(path));
        JSONArray result = new JSONArray();
        if (dir != null && dir.dir) {
            for (Entry child : dir.children.values()) {
                if (filter == null || filter.equals(child.name)) {
                    result.put(toJson(child));
                }
            }
        }
        return result;
    }

    /**
     * {@code POST v1/files}: creates a folder or a file record under {@code path}, creating
     * missing folders on the way. A file answer carries the upload {@code url}.
     */
    synchronized JSONObject create(Map<String, String> form) {
        String name = checkName(form.get("filename"));
        String type = form.get("file_type");
        if (!FILE.equals(type) && !DIRECTORY.equals(type)) {
            throw new ApiError(400, "must be \"file\" or \"directory\"", "file_type");
        }
        boolean dir = DIRECTORY.equals(type);
        Entry parent = mkdirs(segments(form.get("path")));
        if (parent == root) {
            throw new ApiError(400, "must be inside /users", "path");
        }
        Entry existing = parent.children.get(name);
        if (existing != null) {
            if (dir && existing.dir) {
                return toJson(existing);
            }
            throw new ApiError(409, "has already been taken in " + parent.fullPath(), "filename");
        }
        String hash = StringUtils.defaultIfBlank(form.get("content_hash"), dir ? "0" : null);
        Entry entry = add(parent, name, dir, hash);
        log.info("Created {} {} (id {})", type, entry.fullPath(), entry.id);
        JSONObject json = toJson(entry);
        if (!dir) {
            json.put("url", newTicket(entry.id, hash, true));
        }
        return json;
    }

    /** {@code GET v1/files/{id}}: the record, and for a file with content a download {@code url}. */
    synchronized JSONObject get(int id) {
        Entry entry = find(id);
        JSONObject json = toJson(entry);
        if (!entry.dir) {
            if (entry.hash == null || !blobs.containsKey(entry.hash)) {
                throw new ApiError(409, "The content of file " + id + " has not been uploaded", null);
            }
            json.put("url", newTicket(entry.id, entry.hash, false));
        }
        return json;
    }

    /**
     * {@code PUT v1/files/{id}}: {@code filename} and/or {@code path} rename or move the entry;
     * {@code content_hash} asks to replace a file's content and gets an upload {@code url}.
     */
    synchronized JSONObject update(int id, Map<String, String> form) {
        Entry entry = find(id);
        checkIdField(id, form);
        boolean rename = form.containsKey("filename") || form.containsKey("path");
        boolean content = form.containsKey("content_hash");
        if (!rename && !content) {
            throw new ApiError(400, "Nothing to update: send filename/path or content_hash", null);
        }
        if (rename) {
            move(entry, form);
        }
        JSONObject json = toJson(entry);
        if (content) {
            if (entry.dir) {
                throw new ApiError(400, "a folder has no content", "content_hash");
            }
            json.put("url", newTicket(entry.id, StringUtils.trimToNull(form.get("content_hash")), true));
        }
        return json;
    }

    /**
     * {@code PUT v1/files/{id}/uploaded}: takes the content last PUT to one of this file's upload
     * URLs, checks it against {@code content_hash} and makes it the file's content.
     */
    synchronized JSONObject confirmUpload(int id, Map<String, String> form) {
        Entry entry = find(id);
        checkIdField(id, form);
        Ticket upload = null;
        for (Ticket t : tickets.values()) {
            if (t.upload && t.fileId == id && t.data != null) {
                upload = t;
            }
        }
        if (upload == null) {
            throw new ApiError(409, "No content has been uploaded for file " + id, null);
        }
        String md5 = md5(upload.data);
        String sent = form.get("content_hash");
        if (sent != null && !sent.equalsIgnoreCase(md5)) {
            throw new ApiError(409, "does not match the uploaded content (md5 " + md5 + ")", "content_hash");
        }
        blobs.put(md5, upload.data);
        entry.hash = md5;
        entry.updatedAt = Instant.now();
        tickets.values().removeIf(t -> t.upload && t.fileId == id);
        log.info("Stored {} ({} bytes, md5 {})", entry.fullPath(), upload.data.length, md5);
        return toJson(entry);
    }

    /** {@code DELETE v1/files/{id}}: removes the entry, a folder with everything in it. */
    synchronized JSONObject delete(int id) {
        Entry entry = find(id);
        if (entry == users) {
            throw new ApiError(403, "/users cannot be deleted", null);
        }
        JSONObject json = toJson(entry);
        entry.parent.children.remove(entry.name);
        forget(entry);
        log.info("Deleted {} (id {})", entry.fullPath(), id);
        return json.put("deleted", true);
    }

    /** Storage PUT: keeps the bytes for the upload URL's file until the upload is confirmed. */
    synchronized String storagePut(String token, byte[] data) {
        Ticket ticket = ticket(token, true);
        ticket.data = data;
        return md5(data);
    }

    /** Storage GET: the content a download URL was issued for. */
    synchronized byte[] storageGet(String token) {
        byte[] data = blobs.get(ticket(token, false).hash);
        if (data == null) {
            throw new ApiError(404, "The content is no longer stored", null);
        }
        return data;
    }

    // ---------------------------------------------------------------- file properties

    /** {@code GET v1/files/{id}/properties/{key}}. */
    synchronized JSONObject getProperty(int id, String key) {
        JSONObject property = find(id).properties.get(key);
        if (property == null) {
            throw new ApiError(404, "File " + id + " has no property " + key, null);
        }
        return withFileId(property, id);
    }

    /** {@code POST v1/files/{id}/properties}: creates a property; the key must be new. */
    synchronized JSONObject createProperty(int id, JSONObject body) {
        Entry entry = find(id);
        checkFileIdField(id, body);
        JSONObject property = BackendStore.checkProperty(body, null);
        String key = property.getString("key");
        if (entry.properties.containsKey(key)) {
            throw new ApiError(409, "has already been taken", "key");
        }
        entry.properties.put(key, property);
        return withFileId(property, id);
    }

    /** {@code PUT v1/files/{id}/properties/{key}}: replaces an existing property. */
    synchronized JSONObject replaceProperty(int id, String key, JSONObject body) {
        Entry entry = find(id);
        checkFileIdField(id, body);
        if (!entry.properties.containsKey(key)) {
            throw new ApiError(404, "File " + id + " has no property " + key, null);
        }
        JSONObject property = BackendStore.checkProperty(body, key);
        entry.properties.put(key, property);
        return withFileId(property, id);
    }

    // ---------------------------------------------------------------- seeding and test helpers

    /** Creates the folder {@code path} (and its parents) if missing. */
    synchronized void ensureFolder(String path) {
        mkdirs(segments(path));
    }

    /** Puts a file with the given content at {@code folder/filename} (seed data). */
    synchronized void putFile(String folder, String filename, byte[] content) {
        Entry parent = mkdirs(segments(folder));
        String name = checkName(filename);
        Entry entry = parent.children.get(name);
        if (entry == null) {
            entry = add(parent, name, false, null);
        }
        entry.hash = md5(content);
        blobs.put(entry.hash, content);
    }

    /**
     * The stored content of the file at a full path such as {@code /users/101/Proj/a.txt}, or
     * null when there is no such file or it has no content yet.
     */
    public synchronized byte[] readFile(String fullPath) {
        Entry entry = resolve(segments(fullPath));
        return entry == null || entry.dir || entry.hash == null ? null : blobs.get(entry.hash);
    }

    public String getSamplesProjectName() {
        return samplesName;
    }

    // ---------------------------------------------------------------- internals

    /**
     * Splits a path sent by the client into names. The client writes one folder in two forms:
     * {@code /users/<uid>/<project>} (listings, create) and {@code /<uid>/<project>} (sendProject,
     * rename/move); a path whose first name is not {@code users} gets that prefix.
     */
    private List<String> segments(String path) {
        if (path == null) {
            throw new ApiError(400, "is required", "path");
        }
        List<String> names = new ArrayList<>();
        for (String name : path.replace('\\', '/').split("/")) {
            if (name.equals("..")) {
                throw new ApiError(400, "must not contain ..", "path");
            }
            if (!name.isEmpty() && !name.equals(".")) {
                names.add(name);
            }
        }
        if (!names.isEmpty() && !names.get(0).equals(USERS)) {
            names.add(0, USERS);
        }
        return names;
    }

    private Entry resolve(List<String> names) {
        Entry entry = root;
        for (String name : names) {
            entry = entry.dir ? entry.children.get(name) : null;
            if (entry == null) {
                return null;
            }
        }
        return entry;
    }

    /**
     * Like resolve, plus the samples alias: the client lists the samples project as
     * {@code /users/<samples>} but reads its content as {@code /users/<current uid>/<samples>}.
     */
    private Entry resolveForReading(List<String> names) {
        Entry entry = resolve(names);
        if (entry == null && names.size() >= 3 && names.get(2).equals(samplesName)) {
            List<String> alias = new ArrayList<>(names);
            alias.remove(1);
            entry = resolve(alias);
        }
        return entry;
    }

    private Entry mkdirs(List<String> names) {
        Entry entry = root;
        for (String name : names) {
            Entry child = entry.children.get(name);
            if (child == null) {
                child = add(entry, checkName(name), true, "0");
            } else if (!child.dir) {
                throw new ApiError(409, child.fullPath() + " is a file, not a folder", "path");
            }
            entry = child;
        }
        return entry;
    }

    private void move(Entry entry, Map<String, String> form) {
        if (entry.parent == null || entry == users) {
            throw new ApiError(403, "This folder cannot be renamed or moved", null);
        }
        String name = form.containsKey("filename") ? checkName(form.get("filename")) : entry.name;
        Entry target = entry.parent;
        if (form.containsKey("path")) {
            List<String> names = segments(form.get("path"));
            String targetPath = "/" + String.join("/", names);
            if (names.isEmpty()) {
                throw new ApiError(400, "must be inside /users", "path");
            }
            if (targetPath.equals(entry.fullPath()) || targetPath.startsWith(entry.fullPath() + "/")) {
                throw new ApiError(409, "A folder cannot be moved into itself", null);
            }
            target = mkdirs(names);
        }
        Entry clash = target.children.get(name);
        if (clash != null && clash != entry) {
            throw new ApiError(409, "has already been taken in " + target.fullPath(), "filename");
        }
        String from = entry.fullPath();
        entry.parent.children.remove(entry.name);
        entry.name = name;
        entry.parent = target;
        target.children.put(name, entry);
        entry.updatedAt = Instant.now();
        log.info("Moved {} to {}", from, entry.fullPath());
    }

    private Entry add(Entry parent, String name, boolean dir, String hash) {
        Entry entry = new Entry(nextId++, parent, name, dir, hash);
        parent.children.put(name, entry);
        byId.put(entry.id, entry);
        return entry;
    }

    private void forget(Entry entry) {
        byId.remove(entry.id);
        tickets.values().removeIf(t -> t.upload && t.fileId == entry.id);
        for (Entry child : entry.children.values()) {
            forget(child);
        }
    }

    private Entry find(int id) {
        Entry entry = byId.get(id);
        if (entry == null || entry == root) {
            throw new ApiError(404, "No file with id " + id, null);
        }
        return entry;
    }

    private String newTicket(int fileId, String hash, boolean upload) {
        Instant now = Instant.now();
        tickets.values().removeIf(t -> t.expiresAt.isBefore(now));
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tickets.put(token, new Ticket(fileId, hash, upload));
        return storageUrl + token;
    }

    private Ticket ticket(String token, boolean upload) {
        Ticket ticket = tickets.get(token);
        if (ticket == null || ticket.upload != upload || ticket.expiresAt.isBefore(Instant.now())) {
            throw new ApiError(403, "Unknown or expired storage URL", null);
        }
        return ticket;
    }

    private JSONObject toJson(Entry entry) {
        JSONObject json = new JSONObject();
        json.put("id", entry.id);
        json.put("filename", entry.name);
        json.put("file_type", entry.dir ? DIRECTORY : FILE);
        json.put("content_hash", entry.hash == null ? JSONObject.NULL : entry.hash);
        json.put("path", entry.parentPath());
        byte[] content = entry.hash == null ? null : blobs.get(entry.hash);
        json.put("size", entry.dir || content == null ? 0 : content.length);
        json.put("created_at", entry.createdAt.toString());
        json.put("updated_at", entry.updatedAt.toString());
        return json;
    }

    private static JSONObject withFileId(JSONObject property, int id) {
        return new JSONObject(property.toString()).put("file_id", id);
    }

    private static String checkName(String name) {
        if (StringUtils.isBlank(name) || name.equals(".") || name.equals("..")
                || StringUtils.containsAny(name, '/', '\\')) {
            throw new ApiError(400, "is missing or not a valid name", "filename");
        }
        return name;
    }

    private static void checkIdField(int id, Map<String, String> form) {
        String sent = form.get("id");
        if (sent != null && !sent.trim().equals(String.valueOf(id))) {
            throw new ApiError(400, "does not match the id in the URL", "id");
        }
    }

    private static void checkFileIdField(int id, JSONObject body) {
        if (body.has("id") && !String.valueOf(body.get("id")).equals(String.valueOf(id))) {
            throw new ApiError(400, "does not match the file id in the URL", "id");
        }
    }

    static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
