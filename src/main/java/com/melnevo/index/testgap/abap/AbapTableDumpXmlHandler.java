/*
 * A SAX handler that turns a flat XML table dump into one map per record, keyed by the enum
 * constant whose name matches each child element ignoring case. startElement picks the column,
 * characters buffers its text, and endElement either stores that text in the current record or, on
 * a record tag, hands the finished map to the consumer.
 */
package com.melnevo.index.testgap.abap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Helper to parse the XML representation of certain ABAP tables.
 */
public class AbapTableDumpXmlHandler<E extends Enum<E>> extends OfflineSaxHandlerBase {

	private final Class<E> enumClass;

	private final StringBuilder currentContent = new StringBuilder();

	private E currentElement = null;

	private Map<E, String> currentRecord = new HashMap<>();

	private final List<String> recordTags;

	private final ConsumerWithException<Map<E, String>, SAXException> recordConsumer;

	public AbapTableDumpXmlHandler(Class<E> enumClass, String recordTag,
			ConsumerWithException<Map<E, String>, SAXException> recordConsumer) {
		this(enumClass, List.of(recordTag), recordConsumer);
	}

	public AbapTableDumpXmlHandler(Class<E> enumClass, Collection<String> recordTags,
			ConsumerWithException<Map<E, String>, SAXException> recordConsumer) {
		this.enumClass = enumClass;
		this.recordTags = List.copyOf(recordTags);
		this.recordConsumer = recordConsumer;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		currentElement = EnumUtils.valueOfIgnoreCase(enumClass, qName);
		// The buffer is cleared at every start tag, so text from an earlier element never leaks
		// into the next column's value.
		currentContent.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (currentElement != null) {
			currentContent.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Record tags are checked first, so a record tag whose name also matches an enum constant
		// ends the record instead of being stored as a field.
		if (isRecordTag(qName)) {
			recordConsumer.accept(currentRecord);
			// A fresh map is created after each hand-off, so the consumer may keep the map it was
			// given without later fields being written into it.
			currentRecord = new HashMap<>();
		} else if (currentElement != null) {
			currentRecord.put(currentElement, currentContent.toString());
			// Resetting to null stops whitespace between sibling elements from being buffered
			// until the next start tag.
			currentElement = null;
		}
	}

	private boolean isRecordTag(String qName) {
		for (String recordTag : recordTags) {
			// Matching ignores case, so a closing "ITEM" tag ends a record registered as "item".
			if (qName.equalsIgnoreCase(recordTag)) {
				return true;
			}
		}
		return false;
	}
}
