package com.melnevo.service.portfolio.calc.handler;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metadata.AnalysisProfileCellValue;
import com.melnevo.index.portfolio.metadata.AnalysisProfileSource;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioCellHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Precomputed cell showing the analysis profile name of an entry's project and the profile version
 * in effect at the project's analysis timestamp.
 */
public class AnalysisProfileCellHandler
		implements IPortfolioCellHandler<AnalysisProfileSource, AnalysisProfileCellValue> {

	@Override
	public Class<AnalysisProfileSource> sourceClass() {
		return AnalysisProfileSource.class;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ICellResult<AnalysisProfileCellValue> computeCell(AnalysisProfileSource source, ResolvedPortfolioEntry entry)
			throws StorageException {
		String analysisProfileName = entry.analysisProfileName();
		// Without a profile name there is nothing to show or look up, so the cell is not available
		// rather than holding an empty value.
		if (analysisProfileName == null) {
			return (ICellResult) new NotAvailableCell(source.cellType());
		}
		// May be null when the profile has no version history; the cell then still carries the
		// name.
		Integer version = computeDisplayedVersion(analysisProfileName, entry);
		return new DataCell<>(new AnalysisProfileCellValue(analysisProfileName, version));
	}

	/**
	 * Resolves the displayed version number of the profile at the project's analysis timestamp. Returns {@code null}
	 * if the profile has no version history.
	 */
	private static @Nullable Integer computeDisplayedVersion(String analysisProfileName, ResolvedPortfolioEntry entry)
			throws StorageException {
		// Profile versions are kept in the global storage system, not in the project's own
		// storage.
		AnalysisProfileVersionedIndex versionedIndex = entry.storageInfo().getGlobalStorageSystem()
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory history = versionedIndex
				.getAnalysisProfileVersionHistory(analysisProfileName);
		if (history == null) {
			return null;
		}
		// Uses the analysis timestamp (the project info's creation timestamp, reset when its configuration
		// changes) rather than the end commit, so the version shown is the one
		// the project was last analysed with.
		return history.getDisplayedVersionNumber(entry.projectInfo().getCreationTimestamp());
	}

}
