package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.gitbridge.GitBridgeException;

/** Reads when the coverage collector (SCOV) of an SAP system collected coverage, from the export's table dump. */
public class ScovCollectionReader extends AbapExportXmlTableReaderBase<ScovCollectionReader.EScovCollectionFields> {

	/** Fields of the table of coverage collections; the constants are the XML tags. */
	enum EScovCollectionFields {

		/** A record. */
		item,

		/** Date of the collection. */
		COLLECTION_DATE,

		/** Time of the collection. */
		COLLECTION_TIME
	}

	private final ZoneId timeZone;

	private final List<Instant> collectionDates = new ArrayList<>();

	/** Constructor; dates and times of the table are in the given time zone of the SAP system. */
	public ScovCollectionReader(ZoneId timeZone) {
		super(EScovCollectionFields.class);
		this.timeZone = timeZone;
	}

	@Override
	protected EScovCollectionFields getRecordElement() {
		return EScovCollectionFields.item;
	}

	@Override
	protected void processRecord() throws GitBridgeException {
		collectionDates.add(readDateAndTime(EScovCollectionFields.COLLECTION_DATE,
				EScovCollectionFields.COLLECTION_TIME, timeZone));
	}

	/** Returns the times of the collections read. */
	public List<Instant> getCollectionDates() {
		return collectionDates;
	}
}
