/*
 * Serializes class metadata as a VSEOCLASS XML element whose CLSNAME and CATEGORY leaves are taken
 * from the given file metadata.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class ClasWriter extends AbapGitMetaDataWriterBase {

	public ClasWriter() {
		super(EAbapObjectType.CLAS);
	}

	@Override
	protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("VSEOCLASS");
		writeLeaf(writer, "CLSNAME", extractFileName(metadata));
		writeLeaf(writer, "CATEGORY", metadata.getClassCategory());
		// Ends VSEOCLASS only after both leaves, so they nest inside it.
		writer.writeEndElement();
	}

}
