/*
 * Checked exception whose message WorkspaceManager shows as an error dialog unless the message is
 * empty.
 */
package com.oe.common.framework.workspace;

public class CantUnloadPaneException extends Exception {
    public CantUnloadPaneException(String message) {
        super(message);
    }
}
