package com.melnevo.index.report.coverage.bullseye;

import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeEvent;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.Probe;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Base class of the strategies that turn the probes of a Bullseye report into line coverage of a file, using the
 * shallow entities of the file to map probes to code.
 */
public abstract class BullseyeStrategyBase {

	protected static final Logger LOGGER = LogManager.getLogger();

	/** The probes of the report. */
	protected final BullseyeReportHandler reportHandler;

	/** Receives the line coverage. */
	protected final CoverageInfoRetriever lineCoverageInfoRetriever;

	protected BullseyeStrategyBase(BullseyeReportHandler reportHandler,
			CoverageInfoRetriever lineCoverageInfoRetriever) {
		this.reportHandler = reportHandler;
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/**
	 * Imports the coverage of a file of the report.
	 *
	 * @param file
	 *            the name of the file in the report
	 * @param uniformPath
	 *            the uniform path the file was resolved to
	 * @param fileElement
	 *            the token element of the file
	 * @param coverableLines
	 *            the coverable lines of the file
	 */
	protected abstract void importCoverage(String file, String uniformPath, TokenElementInfo fileElement,
			CompactLines coverableLines) throws SolmeRioException;

	/**
	 * Selects the entities that code of the file can belong to: all entities except modules and types, in pre-order
	 * (parents before their children).
	 */
	protected static List<ShallowEntity> selectEntities(@Nullable Collection<ShallowEntity> entities) {
		if (entities == null) {
			return List.of();
		}
		return ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(entities,
				entity -> entity.getType() != EShallowEntityType.MODULE
						&& entity.getType() != EShallowEntityType.TYPE);
	}

	/**
	 * Adds the coverage to the lines of the entity's own start tokens (all its lines if it has no children) that are
	 * coverable, i.e. that the coverage info already knows.
	 */
	protected static void addLineCoverage(LineCoverageInfo lineCoverageInfo, ShallowEntity entity,
			ELineCoverage coverage) {
		int[] lines = BullseyeReportHandler.getHeaderLines(entity);
		if (lines == null) {
			return;
		}
		for (int line = lines[0]; line <= lines[1]; line++) {
			if (lineCoverageInfo.getLineCoverage(line) != null) {
				lineCoverageInfo.addLineCoverage(line, coverage);
			}
		}
	}

	/** Returns the coverage of code that the probe marks as executed or not. */
	protected static ELineCoverage getLineCoverageForCoverable(Probe probe) {
		if (probe.getProbeEvent() == EProbeEvent.NONE) {
			return ELineCoverage.NOT_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}
}
