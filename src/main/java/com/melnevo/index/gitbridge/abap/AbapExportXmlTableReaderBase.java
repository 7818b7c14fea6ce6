package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.testgap.abap.AbapTableDumpXmlHandler;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for the readers of XML tables.
 * 
 */
public abstract class AbapExportXmlTableReaderBase<E extends Enum<E>> {

	/** Current table record */
	private Map<E, String> currentRecord;
	/**
	 * Enum type handed to the XML handler so record child tags map to keys of the current record.
	 */
	private final Class<E> clazz;

	/**
	 * Creates the base class.
	 */
	protected AbapExportXmlTableReaderBase(Class<E> clazz) {
		this.clazz = clazz;
	}

	/** Reads the records from the given zip file entry. */
	protected void readRecords(ZipFile zipFile, String entryName) throws GitBridgeException {
		readRecords(zipFile, entryName, Long.MAX_VALUE);
	}

	/**
	 * Reads the records from the given zip file entry, failing if its uncompressed
	 * size exceeds {@code maxSizeInBytes}.
	 */
	protected void readRecords(ZipFile zipFile, String entryName, long maxSizeInBytes) throws GitBridgeException {
		// The reader is closed when parsing ends, including when a record handler fails.
		try (Reader xmlContent = AbapGitImporterUtils.openXmlContent(zipFile, entryName, maxSizeInBytes)) {
			readRecords(xmlContent);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read entry " + entryName + " of zip file " + zipFile.getName(), e);
		}
	}

	/** Reads the records from the given xml content. */
	protected void readRecords(Reader xmlContent) throws GitBridgeException {
		List<String> recordTags = CollectionUtils.map(getRecordElements(), Enum::name);
		// Each parsed record replaces the current record before processRecord runs, so the child
		// accessors only see the record being processed.
		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(clazz, recordTags, r -> {
			currentRecord = r;

			try {
				processRecord();
			} catch (GitBridgeException e) {
				// The SAX callback cannot throw a checked GitBridgeException, so it is wrapped
				// here and unwrapped again after parsing.
				throw new SAXException(e);
			}
		});
		try {
			XMLUtils.parseSAX(new InputSource(xmlContent), handler);
		} catch (SAXException e) {
			// Restores the original GitBridgeException from a failing processRecord so callers see
			// it instead of a generic parse error.
			if (e.getException() instanceof GitBridgeException) {
				throw (GitBridgeException) e.getException();
			}
			throw new GitBridgeException("Unable to parse content.", e);
		} catch (IOException e) {
			throw new GitBridgeException("Unable to read content. " + e.getMessage(), e);
		}
	}

	/** Returns the name of the record element whose field we want to read. */
	protected abstract E getRecordElement();

	/**
	 * Returns the names of the record elements whose fields we want to read. The
	 * default implementation of this method delegates to {@link #getRecordElement}.
	 */
	protected Set<E> getRecordElements() {
		// Set.of throws on a null element, so getRecordElement must not return null unless this
		// method is overridden.
		return Set.of(getRecordElement());
	}

	/** Called for each record of a given type. */
	protected abstract void processRecord() throws GitBridgeException;

	/** Reads an element name from the current record. */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField) {
		String objectName = getChildText(objectNameField);
		EAbapObjectType objectType = EAbapObjectType.getValue(getChildText(objectTypeField));

		// Unknown types keep the raw type text so the original value is not lost.
		if (objectType == EAbapObjectType.UNKNOWN) {
			return new UniqueAbapElementName(objectName, objectType, getChildText(objectTypeField));
		} else {
			return new UniqueAbapElementName(objectName, objectType);
		}

	}

	/** Reads a dictionary element name from the current record. */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField, E ddicTypeField) {
		String ddicTypeName = getChildText(ddicTypeField);
		if (StringUtils.isEmpty(ddicTypeName)) {
			return readElementName(objectNameField, objectTypeField);
		}

		// valueOf throws IllegalArgumentException when the text is not an exact constant name,
		// unlike getValue above.
		EAbapObjectType ddicType = EAbapObjectType.valueOf(ddicTypeName);
		String objectName = getChildText(objectNameField);
		return new UniqueAbapElementName(objectName, ddicType);
	}

	/** Reads a child from the current record. */
	protected String getChildText(E field) {
		// Only valid inside processRecord; before the first record the map is null.
		return currentRecord.get(field);
	}

	/** Indicates if the current record has a child of the given name. */
	protected boolean hasChild(E field) {
		return currentRecord.containsKey(field);
	}

	/** Reads a date/time field from the current record. */
	protected Instant readDateAndTime(E dateField, E timeField, ZoneId sapTimeZone) {
		try {
			return AbapUtils
					.buildUpdateDate(getChildText(dateField), getChildText(timeField), TimeZone.getTimeZone(sapTimeZone))
					.toInstant();
		} catch (ParseException e) {
			// An unparsable date or time yields null rather than an exception, so callers must
			// handle a missing instant.
			return null;
		}
	}

	/**
	 * Reads a char index 'X' or '' as boolean. The given default is used for null
	 * values.
	 */
	protected boolean readBoolean(E field, boolean defaultForNull) {
		String valueStr = getChildText(field);
		if (valueStr == null) {
			return defaultForNull;
		}

		valueStr = valueStr.trim();

		// "X" is the SAP flag for true; anything else goes to Boolean.parseBoolean, so blank gives
		// false and "true" in any case gives true.
		if (valueStr.equals("X")) {
			return true;
		}
		return Boolean.parseBoolean(valueStr);
	}

}
