/*
 * Serializes ABAP file metadata into an asx:abap XML document written to a stream.
 * createMetadataFile opens the asx:abap, asx:values and TAB elements, writes one item per metadata
 * entry through writeAbapFileMetadata, and then closes those three elements in reverse order. Each
 * item is built from leaf helpers. String leaves are left out when null, and booleans become "X"
 * or empty text. Epoch-millisecond timestamps are formatted as a date or a time in the system
 * default zone.
 */
package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.abap.AbapFileMetadata;

import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.EObjectMetaDataFields;

/** Creates an ABAP metadata xml. */
public class AbapGitMetaDataWriter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The zone is required because an Instant has no calendar fields. Without withZone, formatting
	 * an Instant with this year-month-day pattern cannot work out those fields and throws.
	 */
	private static final DateTimeFormatter DATE_FORMATTER =
			DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

	private static final DateTimeFormatter TIME_FORMATTER =
			DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

	/**
	 * Writes a metadata xml for the given ABAP file metadata to the given output stream.
	 */
	public static void createMetadataFile(List<List<IFileMetadata>> metadataForFiles, OutputStream outputStream)
			throws XMLStreamException {
		// The nesting of the metadata lists is flattened. Every entry is cast to AbapFileMetadata,
		// so any other IFileMetadata implementation throws ClassCastException after part of the
		// document has been written.
		XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
		XMLStreamWriter writer = outputFactory.createXMLStreamWriter(outputStream);
		writer.writeStartDocument();
		writer.writeStartElement("asx:abap");
		writer.writeAttribute("version", "1.0");
		writer.writeAttribute("xmlns:asx", "http://www.sap.com/abapxml");
		writer.writeStartElement("asx:values");
		writer.writeStartElement("TAB");
		for (List<IFileMetadata> fileMetadata : metadataForFiles) {
			for (IFileMetadata metadata : fileMetadata) {
				AbapFileMetadata abapMetadata = (AbapFileMetadata) metadata;
				writeAbapFileMetadata(writer, abapMetadata);
			}
		}
		// These three calls close TAB, asx:values and asx:abap, innermost first. Under StAX,
		// closing the writer does not close the caller's output stream.
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}

	private static void writeAbapFileMetadata(XMLStreamWriter writer, AbapFileMetadata abapMetadata)
			throws XMLStreamException {
		writer.writeStartElement("item");
		writeLeaf(writer, EObjectMetaDataFields.PATH, abapMetadata.getFilePath());
		writeDateLeaf(writer, EObjectMetaDataFields.CDAT, abapMetadata.getCreationDate());
		// UDAT and UTIME come from the same timestamp, one as its date part and one as its
		// time-of-day part.
		writeDateLeaf(writer, EObjectMetaDataFields.UDAT, abapMetadata.getLastUpdateDateTime());
		writeTimeLeaf(writer, EObjectMetaDataFields.UTIME, abapMetadata.getLastUpdateDateTime());
		writeLeaf(writer, EObjectMetaDataFields.ORIGIN_SYSTEM, abapMetadata.getOriginatingSystem());
		if (abapMetadata.getProgramType() != null) {
			// Never print program type null
			writeLeaf(writer, EObjectMetaDataFields.PROGRAM_TYPE,
					String.valueOf(abapMetadata.getProgramType().getTypeValue()));
		}
		writeLeaf(writer, EObjectMetaDataFields.AUTH_GROUP, abapMetadata.getAuthorizationGroup());
		writeLeaf(writer, EObjectMetaDataFields.IS_RFC_FUNCTION, abapMetadata.isRfcEnabled());
		writeLeaf(writer, EObjectMetaDataFields.GENERATION, abapMetadata.isCodeGenerated());
		writer.writeEndElement(); // item
	}

	private static void writeLeaf(XMLStreamWriter writer, EObjectMetaDataFields field, String content)
			throws XMLStreamException {
		// A null value leaves out the whole element instead of writing an empty one.
		if (content == null) {
			LOGGER.debug("Could not write meta data for " + field + " field because content was null");
			return;
		}
		writer.writeStartElement(field.toString());
		writer.writeCharacters(content);
		writer.writeEndElement();
	}

	private static void writeLeaf(XMLStreamWriter writer, EObjectMetaDataFields field, boolean content)
			throws XMLStreamException {
		// Since "" is not null, false still writes an element, just with no text. For example, a
		// non-RFC function gives an empty IS_RFC_FUNCTION element, while true gives one containing
		// X.
		if (content) {
			writeLeaf(writer, field, "X");
		} else {
			writeLeaf(writer, field, "");
		}
	}

	private static void writeDateLeaf(XMLStreamWriter writer, EObjectMetaDataFields field, long date)
			throws XMLStreamException {
		writeLeaf(writer, field, asDateString(date));
	}

	private static String asDateString(long date) {
		// Zero marks an unknown timestamp, and it is written as an all-zero date instead of the
		// epoch's calendar date.
		if (date == 0) {
			// unknown date and time
			return "0000-00-00";
		}

		return DATE_FORMATTER.format(Instant.ofEpochMilli(date));
	}

	private static void writeTimeLeaf(XMLStreamWriter writer, EObjectMetaDataFields field, long date)
			throws XMLStreamException {
		writeLeaf(writer, field, asTimeString(date));
	}

	/**
	 * Zero is not special-cased here. A zero timestamp formats as the epoch's time of day in the
	 * system zone, for example 00:00:00 when that zone is UTC.
	 */
	private static String asTimeString(long date) {
		return TIME_FORMATTER.format(Instant.ofEpochMilli(date));
	}

}
