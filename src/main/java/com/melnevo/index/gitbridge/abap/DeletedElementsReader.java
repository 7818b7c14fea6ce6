/*
 * Collects the ABAP elements listed as deleted in an export table: the base reader parses the XML,
 * sets the current record and calls processRecord for each item or ZCQSEEXPOBJ element, and each
 * call appends the element name built from OBJ_NAME and OBJECT.
 */
package com.melnevo.index.gitbridge.abap;

import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reads the deleted elements of an export.zip file. */
public class DeletedElementsReader extends AbapExportXmlTableReaderBase<EDeletedElements> {

	/** The deleted objects. */
	private final List<UniqueAbapElementName> deletedObjects = new ArrayList<>();

	/** Constructor. */
	public DeletedElementsReader() {
		super(EDeletedElements.class);
	}

	/** Returns the list of the deleted objects. */
	public List<UniqueAbapElementName> getDeletedObjects() {
		// Returns the internal list itself, which stays empty until readRecords has run.
		return this.deletedObjects;
	}

	@Override
	protected EDeletedElements getRecordElement() {
		return EDeletedElements.item;
	}

	@Override
	protected Set<EDeletedElements> getRecordElements() {
		// Replaces the default, which would accept only item records.
		return Set.of(EDeletedElements.item, EDeletedElements.ZCQSEEXPOBJ);
	}

	@Override
	protected void processRecord() {
		UniqueAbapElementName element = readElementName(EDeletedElements.OBJ_NAME,
				EDeletedElements.OBJECT);
		// Records are kept in document order, and duplicates are not removed.
		this.deletedObjects.add(element);
	}

}
