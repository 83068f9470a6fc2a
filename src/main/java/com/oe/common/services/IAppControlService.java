package com.oe.common.services;

import com.oe.common.framework.Concerns;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.ui.IClientDocumentEditor;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

/**
 * Application-level commands for documents, files, navigation, login and the busy indicator; the
 * rules live in the implementing class.
 */
public interface IAppControlService {
    Optional<ClientDocumentId> getActiveDocumentId();

    void shutdown();

    void requestExit();

    Concerns validateAll();

    void requestFileOpen();

    void openLastFileOpened();

    boolean isLastFileOpened();

    /**
     * The boolean chooses whether the recent-file entries come back newest first or oldest first;
     * the key is a path and the value the time it was last opened.
     */
    Stream<Map.Entry<String, LocalDateTime>> lastFilesOpened(boolean latestFirst);

    void openFile(String path);

    void closeCurrentFile();

    /**
     * Declared to throw a checked Exception, so a caller has to handle a failed or aborted close
     * of all documents.
     */
    void closeAll(boolean logoutOnly) throws Exception;

    void show(ClientDocumentId id);

    void requestNewDocument();

    void createNewFromTemplate();

    void requestNewProject();

    void save();

    boolean saveAll();

    void saveExtras(Concerns concerns);

    void requestSaveAs();

    void addCurrentDocumentListener(ChangeListener changeListener);

    void removeCurrentDocumentListener(ChangeListener changeListener);

    void openProjectManager(String selectProject);

    void showScreen(String screenName);

    void showDocument(String name);

    void reload(ClientDocumentId id);

    void showDocumentation();

    void showAbout();

    void showPrint();

    StringProperty lastOpenedDocumentTitleProperty();

    IClientDocument createClientDocument();

    Class getClientDocumentClass();

    IClientDocumentEditor createClientDocumentEditor(IClientDocument document);

    void copy();

    void cut();

    void paste();

    void fireEvent(String name);

    void showOnlineCourse();

    void showAcademy();

    void showVideos();

    void showContact();

    void showUpdates();

    void showHelp();

    void setBusy(boolean busy);

    /**
     * Overload of setBusy that also passes a message to show with the busy state.
     */
    void setBusy(boolean busy, String message);

    void requestLogout();

    void logout();
}
