/*
 * Fills a cell with the portfolio entry's name. It declares the LIVE calculation mode and needs no
 * storage access, only the resolved entry.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.metadata.EntryNameCellValue;
import com.melnevo.index.portfolio.metadata.EntryNameSource;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioCellHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

/**
 * Provides the name of a portfolio entry as a cell, computed live.
 */
public class EntryNameCellHandler implements IPortfolioCellHandler<EntryNameSource, EntryNameCellValue> {

	@Override
	public Class<EntryNameSource> sourceClass() {
		return EntryNameSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.LIVE;
	}

	@Override
	public ICellResult<EntryNameCellValue> computeCell(EntryNameSource source, ResolvedPortfolioEntry entry) {
		// The name is read straight from the resolved entry, so every entry produces a data cell.
		return new DataCell(new EntryNameCellValue(entry.entryName()));
	}
}
