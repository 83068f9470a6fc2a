/*
 * Caches loaded documents in a process-wide singleton keyed by ClientDocumentId. Two observable
 * maps run side by side: one holds the live document, the other a documentCopy snapshot taken on
 * load, createNew, saveAs and each successful write, and isDirty compares the two with equals().
 * Loading checks the file suffix and the XmlVersion range before parsing through IO; writing
 * requires a valid license and then refreshes the snapshot. Every public method is synchronized on
 * the instance, and nested calls such as close into write and isDirty reenter the same lock.
 */
package com.oe.common.framework;

import com.oe.common.bundles.Res;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.project.ProjectManager;
import com.oe.common.services.IConstService;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a collection of documents for the program to reduce repeated
 * reading and writing to the file system.
 */
public class DocumentManager {

	private static final Logger log = LoggerFactory.getLogger(DocumentManager.class);

	private static final DocumentManager instance = new DocumentManager();

	/**
	 * Fetched once when the singleton is constructed during class initialization; supplies the
	 * document suffix and the supported version range used by load.
	 */
	private final IConstService constService = ServiceUtil.get(IConstService.class);

	// Primary map. Holds the loaded documents.
	private ObservableMap<ClientDocumentId, IClientDocument> mapIdToDocument = FXCollections.observableHashMap();

	// Secondary map. Holds the original document contents and is used to determine dirtiness.
	protected ObservableMap<ClientDocumentId, IClientDocument> mapIdToOriginal = FXCollections.observableHashMap();

	protected DocumentManager() {
	}

	public static DocumentManager inst() {
		return instance;
	}

	/**
	 * Only the primary map is observed, so listeners see put and remove of live documents but not
	 * snapshot updates.
	 */
	public synchronized void addMapIdToDocumentListener(MapChangeListener<ClientDocumentId, ? super IClientDocument> listener) {
		mapIdToDocument.addListener(listener);
	}

	public synchronized void removeMapIdToDocumentListener(MapChangeListener<ClientDocumentId, ? super IClientDocument> listener) {
		mapIdToDocument.removeListener(listener);
	}

	public synchronized Optional<IClientDocument> get(final ClientDocumentId id) {
		IClientDocument data = mapIdToDocument.get(id);
		// A missing id and an id stored with a null document both give Optional.empty().
		return data == null ? Optional.empty() : Optional.of(data);
	}

	public synchronized void put(final ClientDocumentId id, IClientDocument data) {
		// Leaves the snapshot untouched, so a document put under a new id counts as dirty until
		// written.
		mapIdToDocument.put(id, data);
	}

	public synchronized List<IClientDocument> list() {
		return new ArrayList<>(mapIdToDocument.values());
	}

	public synchronized void write(final ClientDocumentId id) throws Exception {
		// Writing is only allowed with a valid license
		if(!ProjectManager.inst().getLicenseState().equals(ProjectManager.LicenseState.VALID)) {
			// The license check runs first, so with an invalid license even an unknown id reports
			// the license message.
			throw new Exception(Res.get("home.license.invalid.desc"));
		}

		IClientDocument data = mapIdToDocument.get(id);
		if (data == null) {
			String msg = String.format(Res.get("docmgr.error.load.failed"), id.getValue());
			throw new IOException(msg);
		}
		try {
			// Writes to the path in the document's own id rather than the key; entries added by
			// load, createNew and saveAs keep the two equal.
			IO.write(data, data.getClientDocumentId().getValue());
			// The snapshot is refreshed only after the write succeeds, so a failed write leaves
			// the document dirty.
			mapIdToOriginal.put(id, data.documentCopy());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
	}

	public synchronized String asXml(final ClientDocumentId id) throws Exception {
		IClientDocument data = mapIdToDocument.get(id);
		if (data == null) {
			String msg = String.format(Res.get("docmgr.error.load.failed"), id.getValue());
			throw new Exception(msg);
		}
		try {
			return IO.writeToText(data);
		} catch (Exception ex) {
			String msg = String.format(Res.get("docmgr.error.asxml.failed"));
			log.error(msg, ex);
			throw new Exception(msg);
		}
	}

	/**
	 * Removes the document unless the write fails while it has unsaved changes; such a document
	 * stays loaded with its changes, and the exception reports the failed write.
	 */
	public synchronized void close(final ClientDocumentId id) throws IOException 	{
		Exception exception = null;

		try
		{
			write(id);
		}
		catch (Exception ex)
		{
			exception = ex;
			log.error(ex.getMessage(), ex);
		}
		// Trace: write succeeds, so the document is removed. Write fails on an unchanged document,
		// for example with an invalid license, so it is still removed and the exception is
		// rethrown. Write fails on a changed document or an id not loaded, where isDirty is true,
		// so nothing is removed.
		if (exception == null || !isDirty(id))
			remove(id);

		if (exception != null)
		{
			// Generic exception. Actual message is in log file.
			throw new IOException(exception.getMessage());
		}
	}

	public synchronized void closeAll() throws Exception
	{
		// Iterates over a copy because close removes entries from the map. The first failing close
		// stops the loop and the remaining documents stay loaded.
		Collection<IClientDocument> values = new ArrayList<>(mapIdToDocument.values());
		for (IClientDocument doc : values)
		{
			close(doc.getClientDocumentId());
		}
	}

	/**
	 * Removes a document from the maps without writing it to the file system.
	 */
	public synchronized void remove(final ClientDocumentId id) {
		mapIdToDocument.remove(id);
		mapIdToOriginal.remove(id);
	}

	public synchronized IClientDocument load(final File file, final Class<? extends IClientDocument> clazz) throws IOException {
		// Check if correct suffix tag
		if (!file.getName().endsWith(constService.getDocSuffix())) {
			String msg = String.format(Res.get("docmgr.error.suffix"), constService.getDocSuffix());
			throw new IOException(msg);
		}

		String contents = null;
		try {
			contents = FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e) {
			// The original IOException is dropped; the message names only the parent directory and
			// document name.
			String systempath = FilenameUtils.separatorsToSystem(file.getAbsolutePath());
			String projectName = FileUtil.extractParentDirectoryName(systempath);
			String fileName = FileUtil.extractDocumentName(systempath);
			String msg = String.format(Res.get("docmgr.error.read"), projectName + File.separator + fileName);
			throw new IOException(msg);
		}

		// Parse XML to check if supported version or not
		String versionStr = StringUtils.substringBetween(contents, "<XmlVersion>", "</XmlVersion>");
		int version = 0;

		try {
			version = Integer.parseInt(versionStr);
		} catch (Exception ex) {
			String msg = Res.get("docmgr.error.version");
			throw new IOException(msg);
		}

		// Check if supported version
		if (version >= constService.getDocVersionMin() && version <= constService.getDocVersionMax()) {
			IClientDocument data = null;
			try {
				data = IO.readFromText(clazz, contents);
				// Keyed by file.getPath() as given, which is relative if the File was, unlike
				// createNew, which keys by the absolute path.
				data.setClientDocumentId(new ClientDocumentId(file.getPath()));
				// Runs before registration, so if it throws the document is never added; the
				// snapshot taken after it means its changes do not count as dirty.
				data.onAfterLoad();
				put(data.getClientDocumentId(), data);
				mapIdToOriginal.put(data.getClientDocumentId(), data.documentCopy());
				return data;
			} catch (Exception ex) {
				// Any parse or post-load failure is logged in full and reported as a generic read
				// error.
				log.error(ex.getMessage(), ex);

				String systempath = FilenameUtils.separatorsToSystem(file.getAbsolutePath());
				String projectName = FileUtil.extractParentDirectoryName(systempath);
				String fileName = FileUtil.extractDocumentName(systempath);
				String msg = String.format(Res.get("docmgr.error.read"), projectName + File.separator + fileName);
				throw new IOException(msg);
			}
		} else {
			String msg = Res.get("docmgr.error.version");
			throw new IOException(msg);
		}
	}

	public synchronized void createNew(final File file, final IClientDocument data) throws Exception {
		// Keyed by absolute path, and the document's name is set from that path before
		// registration.
		ClientDocumentId id = new ClientDocumentId(file.getAbsolutePath());
		data.setClientDocumentId(id);

		String fileName = FileUtil.extractDocumentName(file.getAbsolutePath());
		data.documentSetName(fileName);

		// Registered with a matching snapshot before writing, so if the write throws the document
		// stays loaded and, by equals(), not dirty.
		put(id, data);

		// Copy for determining dirtiness
		mapIdToOriginal.put(data.getClientDocumentId(), data.documentCopy());

		write(id);
	}

	public synchronized void saveAs(final ClientDocumentId srcId, final ClientDocumentId destId) throws Exception {
		Optional<IClientDocument> srcData = get(srcId);
		if (!srcData.isPresent()) {
			String msg = String.format(Res.get("docmgr.error.no.source"), srcId.getValue());
			throw new IOException(msg);
		}

		File destFile = new File(destId.getValue());
		// An existing destination is refused; createNewFile then reserves the empty file that the
		// write below fills.
		if (destFile.exists()) {
			String msg = Res.get("docmgr.error.dest.exists");
			throw new IOException(msg);
		}
		try {
			if (!destFile.createNewFile()) {
				String msg = String.format(Res.get("docmgr.error.cannot.create.dest"), srcId.getValue());
				throw new IOException(msg);
			}
		} catch (IOException e) {
			String msg = String.format(Res.get("docmgr.error.cannot.create.dest"), srcId.getValue());
			throw new IOException(msg);
		}

		IClientDocument copy;
		try {
			// If cloning fails, the empty destination file created above stays on disk.
			copy = srcData.get().uniqueCopy();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			String msg = Res.get("docmgr.error.cannot.clone");
			throw new IOException(msg);
		}

		copy.setClientDocumentId(destId);
		copy.documentSetName(FileUtil.extractDocumentName(destId.getValue()));
		// The source stays loaded and unchanged; the copy is a separate entry under destId, named
		// from the destination path.
		put(destId, copy);

		// Copy for determining dirtiness
		mapIdToOriginal.put(destId, copy.documentCopy());

		write(destId);
	}

	@SuppressWarnings("unused")
	private void load(final ClientDocumentId id, final Class<? extends IClientDocument> clazz) throws IOException {
		File file = new File(id.getValue());
		load(file, clazz);
	}

	/**
	 * Compares with equals(), so the document type needs equals() based on its content. An id
	 * missing from either map counts as dirty.
	 */
	public synchronized boolean isDirty(final ClientDocumentId id) {
		IClientDocument current = mapIdToDocument.get(id);
		IClientDocument original = mapIdToOriginal.get(id);

		if(current != null && original != null) {
			return !current.equals(original);
		}
		return true;
	}

	/**
	 * Counts the number of IClientDocuments loaded and currently dirty.
	 */
	public synchronized int countDirty() {
		int count = 0;
		for (ClientDocumentId id : mapIdToDocument.keySet()) {
			if (isDirty(id)) {
				count++;
			}
		}
		return count;
	}
}
