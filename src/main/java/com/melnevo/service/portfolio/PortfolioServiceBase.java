package com.melnevo.service.portfolio;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.portfolio.calc.PortfolioEntryResolver;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for services working on portfolio entries. */
public abstract class PortfolioServiceBase extends ApiBase {

	/** Name of the query parameter selecting which portfolio entries are included. */
	public static final String QUERY_PARAMETER_NAME = "query";

	/** Description of {@link #QUERY_PARAMETER_NAME} for the generated API documentation. */
	public static final String QUERY_PARAMETER_DESCRIPTION = "Portfolio entry query the returned list is derived "
			+ "from. An empty query selects every visible entry, and so does one that cannot be parsed.";

	/** Returns the projects that are <b>visible</b> for the portfolio. */
	protected List<ProjectInfo> getPortfolioVisibleProjects() throws StorageException {
		// The flags are passed positionally to the permission lookup and decide which projects
		// count as visible for portfolio purposes.
		return getPermissions().getVisibleProjects(false, true);
	}

	/**
	 * Collects all portfolio entries of visible projects matching the given query, paired with the
	 * properties they expose to it. A blank or unparsable query selects every entry.
	 */
	protected List<PortfolioEntryQueryRow> collectMatchingEntryRows(String query) throws StorageException {
		// Entries of projects that are not visible to the current user never reach the query, so
		// the filter cannot reveal them.
		List<PortfolioEntryQueryRow> rows = new PortfolioEntryResolver(getIndexLayer(), getParallelTaskExecutor())
				.collectEntryRows(getPortfolioVisibleProjects());
		// Unlike resolveFromProjects, a blank or unparsable query does not fail here but keeps
		// every row, matching the documented behaviour of the query parameter.
		return PortfolioEntryQuery.selectMatchingRowsOrAll(rows, query);
	}
}
