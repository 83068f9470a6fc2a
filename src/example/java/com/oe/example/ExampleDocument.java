/*
 * Holds a document's name and text as JavaFX properties, so an editor can bind to them. simple-xml
 * serialises XmlVersion from the field, and Name and Text through their annotated getter/setter
 * pairs. The client id is kept only in memory. Two copy methods differ in whether they keep that
 * id, and equals and hashCode use only the serialised values.
 */
package com.oe.example;

import com.oe.common.framework.Concerns;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;

import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The example's document: a name and one text, written by simple-xml through framework/IO.
 */
@Root(name = "ExampleDocument")
public class ExampleDocument implements IClientDocument {

	@Element(name = "XmlVersion")
	private int xmlVersion = ExampleConstService.DOC_VERSION;

	private final StringProperty name = new SimpleStringProperty("");
	private final StringProperty text = new SimpleStringProperty("");
	private ClientDocumentId clientDocumentId;

	@Element(name = "Name", required = false)
	public String getName() {
		return name.get();
	}

	@Element(name = "Name", required = false)
	public void setName(String value) {
		name.set(value);
	}

	/**
	 * data = true writes the text as a CDATA section, so characters in it need no escaping.
	 */
	@Element(name = "Text", required = false, data = true)
	public String getText() {
		return text.get();
	}

	@Element(name = "Text", required = false, data = true)
	public void setText(String value) {
		text.set(value);
	}

	public StringProperty textProperty() {
		return text;
	}

	@Override
	public ClientDocumentId getClientDocumentId() {
		return clientDocumentId;
	}

	@Override
	public void setClientDocumentId(ClientDocumentId clientDocumentId) {
		this.clientDocumentId = clientDocumentId;
	}

	@Override
	public void onAfterLoad() {
	}

	@Override
	public IClientDocument documentCopy() {
		// This copy keeps the same client id, so it stands for the same open document; uniqueCopy
		// leaves the id null.
		ExampleDocument copy = uniqueCopy();
		copy.setClientDocumentId(clientDocumentId);
		return copy;
	}

	@Override
	public ExampleDocument uniqueCopy() {
		ExampleDocument copy = new ExampleDocument();
		copy.xmlVersion = xmlVersion;
		copy.setName(getName());
		copy.setText(getText());
		return copy;
	}

	@Override
	public void documentSetName(String value) {
		setName(value);
	}

	@Override
	public String documentGetName() {
		return getName();
	}

	@Override
	public StringProperty documentNameProperty() {
		return name;
	}

	@Override
	public void verify(Concerns c) {
		// An empty or null name adds one concern, and any other name adds none.
		if (getName() == null || getName().isEmpty()) {
			c.add("The document has no name.");
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExampleDocument)) {
			return false;
		}
		ExampleDocument other = (ExampleDocument) o;
		// Compares the version, name and text but not the client id, so a uniqueCopy equals its
		// original; hashCode uses the same three values, which keeps it consistent with this
		// equals.
		return xmlVersion == other.xmlVersion && Objects.equals(getName(), other.getName())
			&& Objects.equals(getText(), other.getText());
	}

	@Override
	public int hashCode() {
		return Objects.hash(xmlVersion, getName(), getText());
	}
}
