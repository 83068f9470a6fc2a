package com.oe.common.model;

import com.oe.common.framework.Concerns;

import javafx.beans.property.StringProperty;

/**
 * Document standard interface.
 *
 */
public interface IClientDocument {
    /**
     * Identifies the document by its file path.
     */
    ClientDocumentId getClientDocumentId();

    void setClientDocumentId(ClientDocumentId clientDocumentId);

    /**
     * This method is called immediately after an item of this type is loaded from its file.
     */
    void onAfterLoad();

    /**
     * Returns an object that is a copy of the original document and possibly joined to it via values in the subclass.
     *
     * @return a copy of this document but different in subclass specific ways.
     */
    IClientDocument documentCopy();

    /**
     * Returns a copy of this document that is not joined to the original in any subclass specific ways.  This object
     * is as if new.
     *
     * @return a copy of this document not joined to the original in subclass specific ways.
     */
    IClientDocument uniqueCopy();

    /**
     * Sets the name of this document to the given name.
     *
     * @param name the new name of the document
     */
    void documentSetName(String name);

    /**
     * Returns the name of this document.
     *
     * @return the name of this document.
     */
    String documentGetName();

    /**
     * Returns the observable document name property.
     *
     * @return the observable document name property.
     */
    StringProperty documentNameProperty();

    /**
     * Reports problems found in this document into the given Concerns.
     */
    void verify (Concerns c);
}
