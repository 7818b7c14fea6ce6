package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the result of evaluating a cell for a specific portfolio entry and a specific {@link IPortfolioCellSource}.
 */
@IndexValueClass
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "state")
@JsonSubTypes({
		// The "state" property in the JSON selects the subtype; these names are the wire format,
		// so changing one breaks reading stored or exchanged results.
		@JsonSubTypes.Type(name = "DATA", value = DataCell.class),
		@JsonSubTypes.Type(name = "PENDING", value = PendingCell.class),
		@JsonSubTypes.Type(name = "SKIPPED", value = SkippedCell.class),
		@JsonSubTypes.Type(name = "NOT_AVAILABLE", value = NotAvailableCell.class),
		@JsonSubTypes.Type(name = "ERROR", value = ErrorCell.class)})
public sealed interface ICellResult<VALUE extends ICellValue> extends Serializable
		permits DataCell, PendingCell, SkippedCell, NotAvailableCell, ErrorCell {

	/** Returns the {@link IPortfolioCellSource}'s {@link EPortfolioCellType}. */
	EPortfolioCellType cellType();
}
