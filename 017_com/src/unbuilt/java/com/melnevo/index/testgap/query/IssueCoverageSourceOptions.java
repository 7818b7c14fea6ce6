package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Variant of {@link CoverageSourceOptions} for the Issue View, which additionally provides options for selecting the
 * branch. Execution-only and churn are never considered.
 */
@ExportToJavaScript
public class IssueCoverageSourceOptions extends CoverageSourceOptionsBase {

	private static final String AUTO_SELECT_BRANCH_PROPERTY = "autoSelectBranch";
	private static final String BRANCH_NAME_PROPERTY = "branchName";

	@QueryParam(AUTO_SELECT_BRANCH_PROPERTY)
	@JsonProperty(AUTO_SELECT_BRANCH_PROPERTY)
	@Parameter(description = "Will auto-select the issue branch if set to true. Otherwise, if given, the branchName will be used. As fallback the default branch will be used.")
	@DefaultValue("true")
	private boolean autoSelectBranch;

	@QueryParam(BRANCH_NAME_PROPERTY)
	@JsonProperty(BRANCH_NAME_PROPERTY)
	@Parameter(description = TgaServiceDoc.END_TIMESTAMP_ISSUE_BRANCH_SELECTION_DOC)
	@Nullable
	private String branchName;

	/** Empty constructor for json deserialization. */
	@JsonCreator
	public IssueCoverageSourceOptions() {
		// Empty constructor for json deserialization.
	}

	/** Constructor. **/
	public IssueCoverageSourceOptions(List<String> crossAnnotationProjectPatterns,
			List<String> partitions,
			boolean useAllPartitions, boolean autoSelectBranch,
			String branchName) {
		super(crossAnnotationProjectPatterns, partitions, useAllPartitions);
		this.autoSelectBranch = autoSelectBranch;
		this.branchName = branchName;
	}

	@Override
	public boolean isExecutionOnly() {
		return false;
	}

	@Override
	public boolean isChurn() {
		return false;
	}

	/** Returns true if auto selection is disabled and a branch name is given. */
	public boolean isBranchExplicitlySpecified() {
		// An explicit branch counts only when auto selection is off and a non-empty name is given;
		// otherwise the caller auto-selects or uses the default.
		return !autoSelectBranch && !StringUtils.isEmpty(branchName);
	}

	/** Returns the branch name parameter. */
	public String getBranchName() {
		return branchName;
	}

	/**
	 * Creates a {@link IssueCoverageSourceOptions} instance from the given HTTP query. The branch name is taken from
	 * the end commit, if given.
	 */
	public static IssueCoverageSourceOptions createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, ServiceException {
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		String branchName = null;
		// The branch comes from the end commit, so without an "end" parameter it stays null and no
		// explicit branch can be given.
		if (query.hasParameter("end")) {
			branchName = TimeIntervalBasedServiceUtils.getEndCommit(query, TgaRequestBase.getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem())).getBranchName();
		}
		// Partition and project settings reuse the GET/POST parsing of CoverageSourceOptions;
		// execution-only and churn are discarded.
		return new IssueCoverageSourceOptions(coverageSourceOptions.crossAnnotationProjects,
				coverageSourceOptions.partitions,
				coverageSourceOptions.useAllPartitions,
				!query.hasParameter(AUTO_SELECT_BRANCH_PROPERTY)
						|| query.getBooleanParameter(AUTO_SELECT_BRANCH_PROPERTY),
				branchName);
	}
}
