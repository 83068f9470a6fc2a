/*
 * Wraps a document's file path; Lombok derives equality and hash code from that path alone.
 */
package com.oe.common.model;

import com.oe.common.util.FileUtil;

import java.io.File;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class ClientDocumentId {
    private String path;

    public ClientDocumentId(String path) {
        this.path = path;
    }

    public String getValue() {
        return path;
    }

    public File getAttachDir() {
        // A bare file name has no parent, and the attach directory then resolves relative to the
        // working directory.
        File parent = new File(path).getParentFile();
        String baseName = FileUtil.extractDocumentName(path);
        return new File(parent, baseName + "-attach");
    }
}
