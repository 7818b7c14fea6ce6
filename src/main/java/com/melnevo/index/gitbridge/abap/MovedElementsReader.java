package com.melnevo.index.gitbridge.abap;

import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads moved ABAP elements from an existing export XML file for EAbapElement based add-on file format.
 */
public class MovedElementsReader extends AbapExportXmlTableReaderBase<EMovedElements> {

	/**
	 * Filled in record order; duplicates are kept.
	 */
	private final List<ElementMove> moves = new ArrayList<>();

	/** Constructor. */
	public MovedElementsReader() {
		super(EMovedElements.class);
	}

	@Override
	protected EMovedElements getRecordElement() {
		return EMovedElements.item;
	}

	@Override
	protected void processRecord() {
		UniqueAbapElementName element = readElementName(EMovedElements.OBJ_NAME, EMovedElements.OBJECT);

		// The new package path may be null when the record has no such child.
		ElementMove move = new ElementMove(element, getChildText(EMovedElements.NEW_PACKAGE_PATH));

		moves.add(move);
	}

	/**
	 * @return the list of ABAP element that were moved.
	 */
	public List<ElementMove> getMoves() {
		// Returns the live list, so changes by callers affect this reader.
		return moves;
	}

}
