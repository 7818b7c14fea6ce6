package com.melnevo.index.gitbridge.abap.metadata;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;

/**
 * Writes the metadata file abapGit keeps beside the source of an ABAP object: an XML document whose values depend
 * on the object type.
 */
abstract class AbapGitMetaDataWriterBase {

	private final EAbapObjectType objectType;

	protected AbapGitMetaDataWriterBase(EAbapObjectType objectType) {
		this.objectType = objectType;
	}

	/** Returns the type of the objects whose metadata this writer writes. */
	EAbapObjectType getObjectType() {
		return objectType;
	}

	/** Writes the complete metadata file of the object to the stream, which stays open. */
	void writeMetaDataFile(AbapFileMetadata metadata, OutputStream outputStream) throws XMLStreamException {
		XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(outputStream, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("abapGit");
		writer.writeAttribute("version", "v1.0.0");
		writer.writeAttribute("serializer", "LCL_OBJECT_" + objectType.name());
		writer.writeAttribute("serializer_version", "v1.0.0");
		writer.writeStartElement("asx:abap");
		writer.writeAttribute("xmlns:asx", "http://www.sap.com/abapxml");
		writer.writeAttribute("version", "1.0");
		writer.writeStartElement("asx:values");
		write(metadata, writer);
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}

	/** Writes the type-specific values of the object. */
	protected abstract void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException;

	/** Writes an element with text content; empty content is left out. */
	protected static void writeLeaf(XMLStreamWriter writer, String name, @Nullable String content)
			throws XMLStreamException {
		if (StringUtils.isEmpty(content)) {
			return;
		}
		writer.writeStartElement(name);
		writer.writeCharacters(content);
		writer.writeEndElement();
	}

	/** Returns the name of the object the metadata belongs to, as derived from its file path. */
	protected static String extractFileName(AbapFileMetadata metadata) {
		return AbapUtils.createElementNameFromPath(metadata.getFilePath()).getObjectName();
	}
}
